/*
 * Receives fetched details for one item and shows them in dialog 2 of Audio442518, in place of
 * dialog 3. The item is fixed at construction and supplies title and description; the result, when
 * not null, supplies artist, album and year.
 */
package com.mivorio.dev391844.app835828;

final class Audio442518InfoCallback implements TrackInfoCallback {

	final Audio442518 outer;
	final AudioItem item;

	Audio442518InfoCallback(Audio442518 activity, AudioItem ai) {
		outer = activity;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is shown while the track info is fetched; dialog 2 displays it.
		outer.removeDialog(3);
		outer.clearPendingTrackInfo();
		outer.trackInfoTitle = item.title;
		// Without fetched info, artist, album and year become empty strings. Title and description
		// always come from the item.
		if (trackInfo == null) {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} else {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Fields are set first so dialog 2 shows this item.
		outer.showingTrackInfo = true;
		// Called after the fields are set, the reverse of the order in Audio442518DefaultInfoTask.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
