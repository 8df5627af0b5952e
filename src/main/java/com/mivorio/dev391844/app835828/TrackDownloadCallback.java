package com.mivorio.dev391844.app835828;

final class TrackDownloadCallback implements StreamMetadataTask.LoadCallback {
   final Audio371033 owner;
   final AudioItem item;

   TrackDownloadCallback(Audio371033 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }
   @Override
   public void onLoaded(DownloadResult result) {
      this.owner.showTrackInfo(this.item, result);
   }
   @Override
   public void onError(String uri, int code) {
      // Only codes -3 and -1 update lastBadHtml; every other code is ignored.
      if ((code != StreamMetadataTask.ERROR_NOT_STATS) && (code != StreamMetadataTask.ERROR_IO)) return;
      this.owner.lastBadHtml = uri;
   }
}
