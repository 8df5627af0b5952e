/*
 * Listener handed to StreamMetadataTask on behalf of Audio377192: successful loads reach
 * showTrackInfo together with the bound item, and error codes -3 and -1 store the uri in the
 * activity's lastBad7Html field.
 */
package com.mivorio.dev391844.app835828;

/**
 * Load callback bound to one AudioItem.
 */
final class Audio377192LoadCallback implements StreamMetadataTask.LoadCallback {
   final Audio377192 activity;
   final AudioItem item;

   Audio377192LoadCallback(Audio377192 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onError(String uri, int code) {
      // Only codes -3 and -1 record the stream's uri. Every other error code is ignored.
      if(code == -3 || code == -1) {
         this.activity.lastBad7Html = uri;
      }

   }

   @Override
   public final void onLoaded(DownloadResult result) {
      // A successful result is passed on together with the item this callback was created for.
      this.activity.showTrackInfo(this.item, result);
   }
}
