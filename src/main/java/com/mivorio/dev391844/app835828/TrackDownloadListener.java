package com.mivorio.dev391844.app835828;

final class TrackDownloadListener implements DownloadListener2 {
    final Audio368811 owner;

    TrackDownloadListener(Audio368811 audio368811, AudioItem audioItem) {
        this.owner = audio368811;
        this.item = audioItem;
    }

    final AudioItem item;

    @Override
    public void onResult(DownloadResult downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public void onStatus(String string, int n) {
        // Only statuses -1 and -3 record the string; every other status is ignored.
        switch (n) {
            case -1:
            case -3: {
                break;
            }
            default: {
                return;
            }
        }
        owner.lastBadHtml = string;
    }
}
