/*
 * Forwards a StreamMetadataTask load for one item to Audio377202: results go to showTrackInfo with
 * that item, and error codes -3 and -1 store the error's string in lastBadHtml.
 */
package com.mivorio.dev391844.app835828;

final class Audio377202LoadCallback implements StreamMetadataTask.LoadCallback {
    final Audio377202 owner;
    final AudioItem item;

    Audio377202LoadCallback(Audio377202 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        // The item is the one given at construction, not taken from the result.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only a page that is not a stats page and a failed read keep the stream in lastBadHtml,
        // so it is not queried again. Other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadHtml = uri;
        }
    }
}
