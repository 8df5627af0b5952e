/*
 * Receives the details fetched for one item and shows them in dialog 2 of Audio377199 in place of
 * dialog 3. Title and description are taken from the item given at construction, not from the
 * result, so each callback must be made for the item whose details it will receive. Only artist,
 * album and year can come from trackinfo.
 */
package com.mivorio.dev391844.app835828;

final class Audio377199InfoCallback
        implements TrackInfoCallback {

    Audio377199InfoCallback(Audio377199 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills the track-info fields before showing dialog 2. A null trackinfo
     * yields empty artist, album and year, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        // On this path the fields are already set when this runs; the default path calls it before
        // assigning them.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio377199 activity;
    final AudioItem item;
}
