/*
 * Fallback runnable for Audio377180, used when no track info is available. It closes dialog 3,
 * clears the pending lookup and prepares the dialog. It then fills the trackInfo fields from the
 * AudioItem, with artist, album, year and shoutcast blank, and shows dialog 2.
 */
package com.mivorio.dev391844.app835828;

/**
 * Same result as a null info in Audio377180InfoCallback, except the dialog is prepared before the fields are
 * filled.
 */
final class Audio377180DefaultInfoTask implements Runnable {
	final Audio377180 audio;
	final AudioItem item;
	Audio377180DefaultInfoTask(Audio377180 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearPendingTrackInfo();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.showingTrackInfo = true;
		// showingTrackInfo is set before showing the dialog.
		this.audio.showDialog(2);
	}
}
