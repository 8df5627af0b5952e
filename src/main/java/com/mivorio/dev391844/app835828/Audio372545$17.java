package com.mivorio.dev391844.app835828;

/**
 * A callback that shows the track info dialog once the info of a track is known.
 */
final class TrackInfoListener implements InfoCallback
{
    final Audio372545 outer;
    final AudioItem item;

    TrackInfoListener(Audio372545 audio372545, AudioItem ai) {
        outer = audio372545;
        item = ai;
    }
    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(0x3);
        Audio372545.access$5300(outer);
        outer.trackTitle = item.title;
        // Without a result, artist, album and genre are cleared so the dialog shows no values left
        // from an earlier track.
        if (result != null)
        {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackGenre = result.genre;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio372545.access$5100(outer);
        outer.trackInfoLoaded = true;
        Audio372545.access$5500(outer);
        outer.showDialog(2);
    }
}
