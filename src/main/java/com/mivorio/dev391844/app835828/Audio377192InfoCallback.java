/*
 * Lookup callback for Audio377192, bound to one AudioItem. After closing dialog 3 and clearing the
 * pending lookup, it writes the trackInfo fields. Artist, album and year come from the TrackInfo,
 * and title and description from the item. It then sets showingTrackInfo, prepares the dialog and
 * shows dialog 2.
 */
package com.mivorio.dev391844.app835828;

/**
 * Fills the track-info fields for one item and switches from dialog 3 to dialog 2.
 */
final class Audio377192InfoCallback implements TrackInfoCallback {
   final Audio377192 activity;
   final AudioItem item;

   Audio377192InfoCallback(Audio377192 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.clearPendingTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      // Without info, artist, album and year are set to empty strings so that no values from a
      // previously shown track remain.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Always cleared, whether or not info was supplied.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      // Prepared only after all fields and the flag are set, whereas Audio377192DefaultInfoTask
      // prepares before writing them.
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
