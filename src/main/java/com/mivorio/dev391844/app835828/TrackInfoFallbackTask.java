package com.mivorio.dev391844.app835828;

/**
 * Shows dialog 2 with only the item's title and description; all other fields are empty. Unlike
 * TrackInfoLoadedCallback, it prepares the dialog before setting the fields.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio368811 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio368811 audio368811, AudioItem audioItem) {
        this.owner = audio368811;
        this.item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
