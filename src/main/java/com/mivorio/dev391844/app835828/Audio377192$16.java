package com.mivorio.dev391844.app835828;

/**
 * Load callback bound to one AudioItem.
 */
final class Audio377192$16 implements Downloader.LoadCallback {
   final Audio377192 this$0;
   final AudioItem val$item;

   Audio377192$16(Audio377192 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message. Every other error code is ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBad7Html = message;
      }

   }

   @Override
   public final void onLoaded(AudioResult result) {
      // A successful result is passed on together with the item this callback was created for.
      Audio377192.access$3300(this.this$0, this.val$item, result);
   }
}
