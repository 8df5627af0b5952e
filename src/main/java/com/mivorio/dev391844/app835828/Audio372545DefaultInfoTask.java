/*
 * Fallback runnable for Audio372545. It closes dialog 3, clears the pending lookup and prepares
 * the track info dialog. It then fills the info fields from the AudioItem alone, with artist,
 * album, year and shoutcast left blank. Finally it sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev391844.app835828;

/**
 * A runnable that shows the track dialog with a track without metadata.
 */
final class Audio372545DefaultInfoTask implements Runnable
{
    final Audio372545 outer;
    final AudioItem item;

    Audio372545DefaultInfoTask(Audio372545 audio372545, AudioItem ai) {
        outer = audio372545;
        item = ai;
    }
    @Override
    public final void run() {
        outer.removeDialog(0x3);
        outer.clearPendingTrackInfo();
        outer.prepareTrackInfoDialog();
        // Sets the same fields Audio372545InfoCallback fills for a null result, but the dialog is prepared
        // here before they are set.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
