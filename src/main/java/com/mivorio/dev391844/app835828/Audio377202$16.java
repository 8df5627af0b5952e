package com.mivorio.dev391844.app835828;

final class Audio377202$16 implements Downloader.DownloadListener2 {
    final Audio377202 owner;
    final AudioItem item;

    Audio377202$16(Audio377202 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        Audio377202.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String lastHttpResponse, int errorCode) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml. Other codes are
        // ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadHtml = lastHttpResponse;
        }
    }
}
