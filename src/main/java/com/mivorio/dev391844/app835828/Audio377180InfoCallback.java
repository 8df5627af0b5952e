/*
 * Callback that completes a track info lookup for one AudioItem in Audio377180. It closes dialog 3
 * and clears the pending lookup first. It takes title and description from the item, and artist,
 * album and year from the result when there is one. It then prepares and shows dialog 2.
 */
package com.mivorio.dev391844.app835828;

/**
 * Fills the track info fields from the loaded info and then shows dialog 2.
 */
final class Audio377180InfoCallback implements TrackInfoCallback {
	final Audio377180 audio;
	final AudioItem item;
	Audio377180InfoCallback(Audio377180 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		// Cleared before any field is written, in the same order the fallback task uses.
		this.audio.clearPendingTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// With no info, artist, album and year are blank; the stream section is always blank.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The fields are set before showDialog(2), so the dialog sees this track's values.
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
