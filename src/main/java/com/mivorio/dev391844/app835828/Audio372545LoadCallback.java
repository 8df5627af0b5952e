/*
 * Listener passed to StreamMetadataTask for one AudioItem: a successful download goes to
 * Audio372545.showTrackInfo with that item, while an error may store the reported file in
 * lastBadHtml.
 */
package com.mivorio.dev391844.app835828;

/**
 * A download listener that forwards the result for a track and keeps the reported
 * file on certain status codes.
 */
final class Audio372545LoadCallback implements StreamMetadataTask.LoadCallback
{
    final Audio372545 outer;
    final AudioItem item;

    Audio372545LoadCallback(Audio372545 audio372545, AudioItem ai) {
        outer = audio372545;
        item = ai;
    }
    @Override
    public final void onLoaded(DownloadResult result)
    {
        // The item bound at construction is paired with the result, so each listener serves a
        // single track.
        outer.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String currentFile, int retryCount)
    {
        // Only failed reads and pages that are not stats pages record the stream, so it is not
        // queried again; any other code leaves lastBadHtml unchanged.
        if (retryCount == -3 || retryCount == -1)
            outer.lastBadHtml = currentFile;
    }
}
