package com.mivorio.dev391844.app835828;

final class ShowTrackInfoRunnable implements Runnable {
   final Audio371033 owner;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio371033 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }
   @Override
   public void run() {
      // Shows dialog 2 with only the item's title and description; the other track info fields are
      // cleared so earlier values do not appear.
      this.owner.removeDialog(3);
      this.owner.clearPendingTrackInfo();
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
