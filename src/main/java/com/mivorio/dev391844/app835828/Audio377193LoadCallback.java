/*
 * Load listener for Audio377193 bound to one AudioItem: onLoaded passes the result and item to
 * showTrackInfo, and onError may record the uri, with no retry or message here.
 */
package com.mivorio.dev391844.app835828;

final class Audio377193LoadCallback implements StreamMetadataTask.LoadCallback {
    final Audio377193 owner;
    final AudioItem item;

    Audio377193LoadCallback(Audio377193 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int status) {
        // Only statuses -3 and -1 keep the stream's uri in lastBadHtml. Other errors are dropped.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = uri;
        }
    }
}
