/*
 * Receives the details fetched for one item and shows them in dialog 2 of Audio377202. Artist,
 * album and year come from the result, while title and description always come from the item fixed
 * at construction, so each callback belongs to exactly one item. showingTrackInfo is set before
 * prepareTrackInfoDialog and showDialog run.
 */
package com.mivorio.dev391844.app835828;

final class Audio377202InfoCallback implements TrackInfoCallback {
    final Audio377202 owner;
    final AudioItem item;

    Audio377202InfoCallback(Audio377202 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();

        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item do
        // not remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always cleared on this path. Title and description come from the item itself.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        // Runs after every field is set, whereas Audio377202DefaultInfoTask calls it before them.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
