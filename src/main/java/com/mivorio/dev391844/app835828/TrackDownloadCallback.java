package com.mivorio.dev391844.app835828;

final class TrackDownloadCallback implements StreamMetadataTask.LoadCallback {
   final Audio371033 this$0;
   final AudioItem val$item;

   TrackDownloadCallback(Audio371033 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }
   @Override
   public void onLoaded(DownloadResult result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }
   @Override
   public void onError(String uri, int code) {
      // Only codes -3 and -1 update lastBadHtml; every other code is ignored.
      if ((code != -3) && (code != -1)) return;
      this.this$0.lastBadHtml = uri;
   }
}
