/*
 * Load listener for Audio377180 tied to one AudioItem: a loaded result is handed to showTrackInfo
 * with that item, and errors with code -3 or -1 store the uri in lastBadHtml.
 */
package com.mivorio.dev391844.app835828;

final class Audio377180LoadCallback implements StreamMetadataTask.LoadCallback {
	final Audio377180 audio;
	final AudioItem item;
	Audio377180LoadCallback(Audio377180 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(DownloadResult result) {
		this.audio.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String uri, int code) {
		// Only failed reads and pages that are not stats pages record the stream; other codes are
		// ignored.
		if ((code == -3) || (code == -1)) {
			this.audio.lastBadHtml = uri;
		}
	}
}
