package com.mivorio.dev391844.app835828;

/**
 * A runnable that shows the track dialog with a track without metadata.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audio372545 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio372545 audio372545, AudioItem ai) {
        outer = audio372545;
        item = ai;
    }
    @Override
    public final void run() {
        outer.removeDialog(0x3);
        Audio372545.access$5300(outer);
        Audio372545.access$5500(outer);
        // Sets the same fields TrackInfoListener fills for a null result, but access$5500 is
        // called here before they are set.
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio372545.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
