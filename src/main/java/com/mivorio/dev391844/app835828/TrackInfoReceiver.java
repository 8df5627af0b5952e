package com.mivorio.dev391844.app835828;

final class TrackInfoReceiver implements TrackInfoCallback {
   final Audio371033 owner;
   final AudioItem item;

   TrackInfoReceiver(Audio371033 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }
   @Override
   public void onTrackInfo(TrackInfo trackInfo) {
      // Closes dialog 3 before filling the track info fields and showing dialog 2.
      this.owner.removeDialog(3);
      this.owner.clearPendingTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      // With no track info, artist, album and year are set to empty strings, so values from an
      // earlier track are not shown.
      if (trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
