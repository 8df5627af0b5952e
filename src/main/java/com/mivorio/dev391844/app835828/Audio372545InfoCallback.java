/*
 * Callback that receives a lookup result for one AudioItem and shows it in Audio372545's dialog 2.
 * It closes dialog 3 and clears the pending lookup. It copies title and description from the item
 * and artist, album and year from the result. It then blanks the shoutcast field and prepares and
 * shows the dialog.
 */
package com.mivorio.dev391844.app835828;

/**
 * A callback that shows the track info dialog once the info of a track is known.
 */
final class Audio372545InfoCallback implements TrackInfoCallback
{
    final Audio372545 outer;
    final AudioItem item;

    Audio372545InfoCallback(Audio372545 audio372545, AudioItem ai) {
        outer = audio372545;
        item = ai;
    }
    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(0x3);
        outer.clearPendingTrackInfo();
        outer.infoTitle = item.title;
        // Without a result, artist, album and year are cleared so the dialog shows no values left
        // from an earlier track.
        if (result != null)
        {
            outer.infoArtist = result.artist;
            outer.infoAlbum = result.album;
            outer.infoYear = result.year;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after every field and the flag are set, unlike in
        // Audio372545DefaultInfoTask.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
