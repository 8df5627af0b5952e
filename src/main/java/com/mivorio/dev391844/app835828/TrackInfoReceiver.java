/*
 * Fills the activity's track info fields from a TrackInfo result and shows dialog 2. The title and
 * description always come from the stored item, and artist, album and year come from the result.
 * Dialog 3 is removed and pending info cleared first. prepareTrackInfoDialog runs after the fields
 * are set and before the dialog is shown.
 */
package com.mivorio.dev391844.app835828;

final class TrackInfoReceiver implements TrackInfoCallback {
   final Audio371033 activity;
   final AudioItem item;

   TrackInfoReceiver(Audio371033 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }
   @Override
   public void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.clearPendingTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      // A null result leaves empty strings rather than nulls in artist, album and year.
      if (trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
