/*
 * Fallback runnable for Audio377193 that shows dialog 2 with only the AudioItem's title and
 * description.
 */
package com.mivorio.dev391844.app835828;

final class Audio377193DefaultInfoTask implements Runnable {
    final Audio377193 owner;
    final AudioItem item;

    Audio377193DefaultInfoTask(Audio377193 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fallback with no track info: title and description come from the item, and the other fields
     * are blanked before dialog 2 is shown.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // trackScrollReset runs after the fields are written and before showingTrackInfo is set
        // and dialog 2 is shown; the tasks for the other activities here have no such step.
        owner.trackScrollReset();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
