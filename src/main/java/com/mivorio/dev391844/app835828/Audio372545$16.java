package com.mivorio.dev391844.app835828;

/**
 * A download listener that forwards the result for a track and keeps the reported
 * file on certain status codes.
 */
final class TrackDownloadListener implements StreamMetadataTask.DownloadListener2
{
    final Audio372545 outer;
    final AudioItem item;

    TrackDownloadListener(Audio372545 audio372545, AudioItem ai) {
        outer = audio372545;
        item = ai;
    }
    @Override
    public final void onResult(DownloadResult result)
    {
        Audio372545.access$3300(outer, item, result);
    }
    @Override
    public final void onStatus(String currentFile, int retryCount)
    {
        // Only retry counts -3 and -1 record the reported file; any other value leaves currentFile
        // unchanged.
        if (retryCount == -3 || retryCount == -1)
            outer.currentFile = currentFile;
    }
}
