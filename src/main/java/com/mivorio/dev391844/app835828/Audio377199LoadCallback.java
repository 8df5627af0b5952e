/*
 * Forwards a StreamMetadataTask load for one item to Audio377199: a result goes to
 * onTrackInfoLoaded together with that item, and error codes -3 and -1 leave the error text in
 * lastBadHtml.
 */
package com.mivorio.dev391844.app835828;

final class Audio377199LoadCallback
        implements StreamMetadataTask.LoadCallback {

    Audio377199LoadCallback(Audio377199 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult downloadResult) {
        // The stored item tells the activity which entry the result belongs to.
        activity.onTrackInfoLoaded(item, downloadResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only a page that is not a stats page (-3) or a failed read (-1) keeps the stream's uri
        // in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }

    final Audio377199 activity;
    final AudioItem item;
}
