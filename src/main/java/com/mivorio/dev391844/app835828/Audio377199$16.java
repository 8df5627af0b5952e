package com.mivorio.dev391844.app835828;

final class Audio377199$16
        implements StreamMetadataTask.DownloadListener2 {

    Audio377199$16(Audio377199 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        Audio377199.access$3300(activity, item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String s, int i) {
        // Only status codes -3 and -1 keep the string in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }

    final Audio377199 activity;
    final AudioItem item;
}
