package com.mivorio.dev391844.app835828;

/**
 * Fills the track info fields from the loaded info and then shows dialog 2.
 */
final class Audio377180$17 implements TrackInfoCallback {
	final Audio377180 audio;
	final AudioItem item;
	Audio377180$17(Audio377180 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		this.audio.removeDialog(3);
		Audio377180.access$5300(this.audio);
		this.audio.infoTitle = this.item.title;
		// With no info, artist, album and year are blank; genre is always blank.
		if (info != null) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoYear = info.year;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		this.audio.infoGenre = "";
		this.audio.infoDescription = this.item.description;
		// The fields are set before showDialog(2), so the dialog sees this track's values.
		Audio377180.access$5100(this.audio);
		this.audio.trackInfoAvailable = true;
		Audio377180.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
