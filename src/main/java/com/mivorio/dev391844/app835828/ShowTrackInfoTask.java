package com.mivorio.dev391844.app835828;

/**
 * Shows the track info dialog using only the item's own title and
 * description.
 */
final class ShowTrackInfoTask implements Runnable {

    private final Audio442520 owner;
    private final AudioItem item;

    ShowTrackInfoTask(Audio442520 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        this.owner.removeDialog(3);
        this.owner.clearPendingTrackInfo();
        // Unlike TrackInfoResultCallback, the dialog is prepared before the fields below are set.
        this.owner.prepareTrackInfoDialog();

        this.owner.trackTitle = this.item.title;
        // Only title and description come from the item; the rest are blanked to clear earlier
        // values.
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;

        this.owner.trackInfoShowing = true;

        this.owner.showDialog(2);
    }
}
