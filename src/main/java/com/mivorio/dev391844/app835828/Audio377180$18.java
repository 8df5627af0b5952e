package com.mivorio.dev391844.app835828;

/**
 * Same result as a null info in Audio377180$17, except access$5500 runs before the fields are
 * filled.
 */
final class Audio377180$18 implements Runnable {
	final Audio377180 audio;
	final AudioItem item;
	Audio377180$18(Audio377180 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio377180.access$5300(this.audio);
		Audio377180.access$5500(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoGenre = "";
		this.audio.infoDescription = this.item.description;
		Audio377180.access$5100(this.audio);
		this.audio.trackInfoAvailable = true;
		// trackInfoAvailable is set before showing the dialog.
		this.audio.showDialog(2);
	}
}
