package com.mivorio.dev391844.app835828;

final class TrackInfoReceiver implements TrackInfoCallback {
   final Audio371033 this$0;
   final AudioItem val$item;

   TrackInfoReceiver(Audio371033 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }
   @Override
   public void onTrackInfo(TrackInfo trackInfo) {
      // Closes dialog 3 before filling the track info fields and showing dialog 2.
      this.this$0.removeDialog(3);
      this.this$0.clearPendingTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      // With no track info, artist, album and year are set to empty strings, so values from an
      // earlier track are not shown.
      if (trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
