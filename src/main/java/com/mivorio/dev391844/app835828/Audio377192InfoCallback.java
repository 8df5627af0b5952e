package com.mivorio.dev391844.app835828;

/**
 * Fills the track-info fields for one item and switches from dialog 3 to dialog 2.
 */
final class Audio377192InfoCallback implements TrackInfoCallback {
   final Audio377192 this$0;
   final AudioItem val$item;

   Audio377192InfoCallback(Audio377192 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.clearPendingTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      // Without info, artist, album and year are set to empty strings so that no values from a
      // previously shown track remain.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Always cleared, whether or not info was supplied.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
