/*
 * Forwards a StreamMetadataTask load for one item to Audio442518: a result goes to showTrackInfo
 * with that item, and codes -3 and -1 keep their content in lastBadHtml.
 */
package com.mivorio.dev391844.app835828;

final class Audio442518LoadCallback implements StreamMetadataTask.LoadCallback {

	final Audio442518 outer;
	final AudioItem item;

	Audio442518LoadCallback(Audio442518 activity, AudioItem ai) {
		outer = activity;
		item = ai;
	}

	@Override
	public final void onLoaded(final DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String content, int requestId) {
		// Only request ids -3 and -1 keep their content in lastBadHtml. Other ids are ignored.
		if (requestId == -3 || requestId == -1) {
			outer.lastBadHtml = content;
		}
	}
}
