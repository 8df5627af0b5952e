/*
 * Runnable that fills the track-info fields of Audio442518 for an item with nothing fetched and
 * shows dialog 2. Unlike Audio442518InfoCallback, it calls prepareTrackInfoDialog before the
 * fields change.
 */
package com.mivorio.dev391844.app835828;

final class Audio442518DefaultInfoTask implements Runnable {

	final Audio442518 outer;
	final AudioItem item;

	Audio442518DefaultInfoTask(Audio442518 activity, AudioItem ai) {
		outer = activity;
		item = ai;
	}

	@Override
	public final void run() {
		// Dialog 3 is shown while the track info is fetched; dialog 2 displays it.
		outer.removeDialog(3);
		outer.clearPendingTrackInfo();
		// Here prepareTrackInfoDialog runs before the assignments below, so it sees the earlier
		// field values.
		outer.prepareTrackInfoDialog();
		// Nothing was fetched, so only title and description come from the item. Every other field
		// is empty.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Fields are set before dialog 2, so it shows this item.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
