package com.mivorio.dev391844.app835828;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audio377192DefaultInfoTask implements Runnable {
   final Audio377192 this$0;
   final AudioItem val$item;

   Audio377192DefaultInfoTask(Audio377192 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearPendingTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      // Every other field is blanked so that nothing from an earlier track appears in dialog 2.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
