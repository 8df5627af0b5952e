/*
 * Connects a StreamMetadataTask to the activity: a loaded result goes to showTrackInfo along with
 * the stored item, and an error can record the failing URI in lastBadHtml.
 */
package com.mivorio.dev391844.app835828;

final class TrackDownloadCallback implements StreamMetadataTask.LoadCallback {
   final Audio371033 activity;
   final AudioItem item;

   TrackDownloadCallback(Audio371033 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }
   @Override
   public void onLoaded(DownloadResult result) {
      this.activity.showTrackInfo(this.item, result);
   }
   @Override
   public void onError(String uri, int code) {
      // Only codes -3 and -1 update lastBadHtml; every other code is ignored.
      if ((code != -3) && (code != -1)) return;
      this.activity.lastBadHtml = uri;
   }
}
