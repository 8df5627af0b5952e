/*
 * Receives fetched TrackInfo and shows it in dialog 2 after closing dialog 3. The title and
 * description come from the item; artist, album and year come from info, or are left blank when
 * info is null. The shoutcast text is always cleared.
 */
package com.mivorio.dev391844.app835828;

final class TrackInfoListener implements TrackInfoCallback {

	final Audio442517 owner;

	final AudioItem item;

	TrackInfoListener(Audio442517 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;

		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
