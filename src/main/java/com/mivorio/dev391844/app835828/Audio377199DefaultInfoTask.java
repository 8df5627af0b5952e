/*
 * Runnable that shows dialog 2 of Audio377199 for an item with no fetched details, in place of
 * dialog 3. It calls prepareTrackInfoDialog before setting the fields, whereas
 * Audio377199InfoCallback calls it after them.
 */
package com.mivorio.dev391844.app835828;

final class Audio377199DefaultInfoTask
        implements Runnable {

    Audio377199DefaultInfoTask(Audio377199 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same as the callback path but with no track info, so artist, album, year and shoutcast are
     * all cleared before dialog 2 is shown.
     */
    @Override
    public final void run() {
        // removeDialog drops the dialog rather than hiding it, so the next showDialog(3) builds it
        // anew.
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio377199 activity;
    final AudioItem item;
}
