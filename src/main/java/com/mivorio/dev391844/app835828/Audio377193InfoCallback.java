/*
 * Callback that finishes a track info lookup for Audio377193 and one AudioItem. It closes dialog
 * 3, clears the pending lookup and fills the trackInfo fields, with artist, album and year blank
 * when the result is null. It then resets the track scroll, sets showingTrackInfo, and prepares
 * and shows dialog 2.
 */
package com.mivorio.dev391844.app835828;

final class Audio377193InfoCallback implements TrackInfoCallback {
    final Audio377193 owner;
    final AudioItem item;

    Audio377193InfoCallback(Audio377193 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();

        // Title and description always come from the item, whatever the lookup returned.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blank on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackScrollReset();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // Dialog 3 is removed first, and the fields are set before dialog 2 is shown.
        owner.showDialog(2);
    }
}
