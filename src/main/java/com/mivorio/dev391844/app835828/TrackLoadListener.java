/*
 * Passes a StreamMetadataTask result for one item on to owner.showTrackInfo. On error it shows
 * nothing and only stores the response content as owner.lastBadHtml.
 */
package com.mivorio.dev391844.app835828;

final class TrackLoadListener implements StreamMetadataTask.LoadCallback {

	final Audio442517 owner;

	final AudioItem item;

	TrackLoadListener(Audio442517 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult response) {
		owner.showTrackInfo(item, response);
	}

	@Override
	public final void onError(String responseContent, int responseCode) {
		// Only result codes -3 and -1 keep the response content
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = responseContent;
		}
	}
}
