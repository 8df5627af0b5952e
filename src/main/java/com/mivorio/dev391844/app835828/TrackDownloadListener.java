package com.mivorio.dev391844.app835828;

final class TrackDownloadListener implements StreamMetadataTask.LoadCallback {
    final Audio368811 owner;

    TrackDownloadListener(Audio368811 audio368811, AudioItem audioItem) {
        this.owner = audio368811;
        this.item = audioItem;
    }

    final AudioItem item;

    @Override
    public void onLoaded(DownloadResult downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public void onError(String uri, int code) {
        // Only failed reads and pages that are not stats pages record the stream, so it is not
        // queried again; every other code is ignored.
        switch (code) {
            case -1:
            case -3: {
                break;
            }
            default: {
                return;
            }
        }
        owner.lastBadHtml = uri;
    }
}
