/*
 * Runnable that shows dialog 2 of Audio377202 for an item with nothing fetched: title and
 * description come from the item, the other four fields are emptied, and dialog 3 is removed
 * first.
 */
package com.mivorio.dev391844.app835828;

final class Audio377202DefaultInfoTask implements Runnable {
    final Audio377202 owner;
    final AudioItem item;

    Audio377202DefaultInfoTask(Audio377202 owner, AudioItem item) {
        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3, so a later showDialog(3) builds it anew.
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
