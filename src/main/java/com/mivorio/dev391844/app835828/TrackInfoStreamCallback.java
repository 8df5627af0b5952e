/*
 * Ties one stream-info request to its item, so that when StreamMetadataTask reports, the owning
 * Audio442520 learns which item the result belongs to.
 */
package com.mivorio.dev391844.app835828;

/**
 * Passes the loaded audio result for an item back to the owning activity.
 */
final class TrackInfoStreamCallback implements StreamMetadataTask.LoadCallback {

    final Audio442520 owner;
    final AudioItem item;

    /**
     * Both references are fixed for the callback's life.
     */
    TrackInfoStreamCallback(Audio442520 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * After a failure this runs after onError with DownloadResult.empty(), so showTrackInfo is
     * called for every finished lookup.
     */
    @Override
    public final void onLoaded(DownloadResult audio) {
        // Hands the result back together with the item it was requested for.
        this.owner.showTrackInfo(item, audio);
    }

    @Override
    public final void onError(String error, int type) {
        // Only error codes -3 and -1 record the message (the stream's URI)
        if (type == -3 || type == -1) {
            // These are StreamMetadataTask's ERROR_NOT_STATS and ERROR_IO, the only codes it
            // defines.
            this.owner.lastBadHtml = error;
        }
    }
}
