/*
 * Shows the track info dialog for an item using only the item's title and description, with
 * artist, album, year and shoutcast set to empty strings. It removes dialog 3 and clears pending
 * info first, then fills the activity's fields and shows dialog 2.
 */
package com.mivorio.dev391844.app835828;

final class ShowTrackInfoRunnable implements Runnable {
   final Audio371033 activity;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio371033 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }
   @Override
   public void run() {
      this.activity.removeDialog(3);
      this.activity.clearPendingTrackInfo();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
