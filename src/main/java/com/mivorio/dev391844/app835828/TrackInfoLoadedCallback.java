/*
 * Fills the owner's track-info fields when a lookup completes, then shows dialog 2. It first
 * removes dialog 3 and clears pending state. A null result leaves artist, album and year empty,
 * while the title and description always come from the stored item.
 */
package com.mivorio.dev391844.app835828;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio368811 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio368811 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
