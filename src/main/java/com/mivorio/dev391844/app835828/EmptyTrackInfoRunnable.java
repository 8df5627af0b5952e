/*
 * Shows the track-info dialog for an item with no fetched metadata. It closes dialog 3, clears
 * pending info, and fills only the item's title and description, blanking the other fields before
 * showing dialog 2.
 */
package com.mivorio.dev391844.app835828;

final class EmptyTrackInfoRunnable implements Runnable {

	final Audio442517 owner;

	final AudioItem item;

	EmptyTrackInfoRunnable(Audio442517 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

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
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
