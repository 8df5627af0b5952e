/*
 * Runnable for Audio377192 that shows dialog 2 without looked-up metadata. It closes dialog 3,
 * clears the pending lookup and prepares the dialog before the fields are written. It then takes
 * title and description from the AudioItem, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev391844.app835828;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audio377192DefaultInfoTask implements Runnable {
   final Audio377192 activity;
   final AudioItem item;

   Audio377192DefaultInfoTask(Audio377192 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearPendingTrackInfo();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      // Every other field is blanked so that nothing from an earlier track appears in dialog 2.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
