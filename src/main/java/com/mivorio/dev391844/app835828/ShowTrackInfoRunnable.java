package com.mivorio.dev391844.app835828;

final class ShowTrackInfoRunnable implements Runnable {
   final Audio371033 this$0;
   final AudioItem val$item;

   ShowTrackInfoRunnable(Audio371033 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }
   @Override
   public void run() {
      // Shows dialog 2 with only the item's title and description; the other track info fields are
      // cleared so earlier values do not appear.
      this.this$0.removeDialog(3);
      this.this$0.clearPendingTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
