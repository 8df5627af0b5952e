package com.mivorio.dev391844.app835828;

final class Audio377180$16 implements Downloader.LoadCallback {
	final Audio377180 audio;
	final AudioItem item;
	Audio377180$16(Audio377180 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result) {
		Audio377180.access$3300(this.audio, this.item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message; other codes are ignored.
		if ((code == -3) || (code == -1)) {
			this.audio.errorMessage = message;
		}
	}
}
