package com.mivorio.dev391844.app835828;

/**
 * Fills in the track info from the lookup result, or blanks if there is
 * none, and shows the track info dialog.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {

    private final Audio442520 parent;
    private final AudioItem item;

    TrackInfoResultCallback(Audio442520 parent, AudioItem item) {
        super();
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.parent.removeDialog(3);
        this.parent.clearPendingTrackInfo();

        this.parent.trackTitle = this.item.title;

        // A null track means no lookup result; artist, album and year become empty strings so
        // values from an earlier item are overwritten.
        if (track != null) {
            this.parent.trackArtist = track.artist;
            this.parent.trackAlbum = track.album;
            this.parent.trackYear = track.year;
        } else {
            this.parent.trackArtist = "";
            this.parent.trackAlbum = "";
            this.parent.trackYear = "";
        }

        this.parent.trackShoutcast = "";

        this.parent.trackDescription = this.item.description;

        this.parent.trackInfoShowing = true;

        // All fields are set before the dialog is prepared and showDialog(2), so the dialog shows
        // this item's values.
        this.parent.prepareTrackInfoDialog();

        this.parent.showDialog(2);
    }
}
