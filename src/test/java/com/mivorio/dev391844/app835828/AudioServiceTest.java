/*
 * Drives AudioService by calling onStartCommand with intents whose actions and extras are built
 * from P, then drains the Robolectric main looper so queued player callbacks and broadcasts run
 * before the asserts. A local broadcast receiver registered in setUp appends each reported state
 * or error message to events, so each test can check the exact order of reports. Every media
 * source is made to last 1000 ms, so advancing the looper by 1100 ms lets one track end.
 * AppRunner.reset runs first in setUp, before the receiver and the service are built.
 */
package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** AudioService plays asset tracks and reports each state change; a track's end follows the repeat mode. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action and extra the service reads; the strings here must match the
     * service's own exactly.
     */
    private static final String P = "com.mivorio.dev391844.app835828.";

    private final List<String> events = new ArrayList<>();   // STATE_CHANGED states and ERROR messages
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        AppRunner.reset();
        // Every data source plays for 1 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent without categories still matches this filter; the category only lets
        // broadcasts that carry DEFAULT match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // A state broadcast carries STATE; any other is taken as an error, so both kinds
                // land in one list in arrival order, e.g. Preparing, Stopped, Unable to play this
                // track.
                events.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        // Kept as a field so tests can read the current index from, and check identity against,
        // the same object the service holds.
        playlist = twoAssets("Audio368811");
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /** The screen's two bundled tracks (or the given ones), as its playlist with the given id. */
    private static Playlist twoAssets(String id, String... files) {
        // Given files replace only the file names; titles stay Morning and Evening, so missing.wav
        // still gets the title Morning.
        return new Playlist.PlaylistExpander(id, "Audio368811/playlist_835828_391844_368811")
                .addTracks(files.length > 0 ? files : new String[] {"morning.wav", "evening.wav"},
                        new String[] {"Morning", "Evening"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    /**
     * Index -1 is passed for actions that take no track; flags 0 and start id 1 are fixed for
     * every call.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playPauseResumeNext() {
        send("PLAY", 0);
        assertEquals(List.of("Preparing", "Playing"), events);
        assertEquals(1000, service.getDuration());
        send("PAUSE", -1);
        send("PLAY", 0);                                  // the paused item resumes: no new Preparing
        // From track 0, NEXT prepares track 1 anew, which adds a second Preparing and Playing.
        send("NEXT", -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing"), events);
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void completionFollowsRepeat() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // 1100 ms passes the 1000 ms duration, so track 1 ends once and ONE_TRACK prepares it
        // again.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());           // played again
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), events);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);  // the last track ends: stop
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The service is Stopped at this point, so a new PLAY is needed before the end of track 1
        // can wrap.
        send("PLAY", 1);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);  // wraps to the first track
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    /** A PLAY of track 1 of Audio368811's list, which the service doesn't hold: it asks for the list. */
    private void playAfterLoad() {
        // With no list held, the PLAY below refers to a list the service has to ask for.
        service.setPlaylist(null);
        // The "load" action only marks this intent so the check below can recognise it among
        // started services.
        Intent load = new Intent("load", null, service, AudioService.class);
        service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio368811")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The service fires the PendingIntent, which Robolectric records as the next started
        // service.
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void playWaitsForItsPlaylistToLoad() {
        playAfterLoad();

        AudioService.onPlaylistLoaded(twoAssets("other"));      // another list: still waiting
        AudioService.onPlaylistLoaded(playlist);
        // Lets the play that was held back until the matching list arrived run on the main looper.
        ShadowLooper.idleMainLooper();
        assertSame(playlist, service.getPlaylist());
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void stopDropsAPlayThatWaitsForItsPlaylist() {
        playAfterLoad();
        // The STOP comes before the list arrives, while the play is still waiting.
        send("STOP", -1);
        AudioService.onPlaylistLoaded(playlist);               // a later load of that list starts nothing
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void resumingThePausedTrackLeavesTheNextTrackToResumeToo() {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setProgress("evening.wav", 500);
        // Registered statically under this name, so the cache must be removed again at the end of
        // the test.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        send("PLAY", 0);
        send("PAUSE", -1);
        service.setAutoResume(false);                          // a tap on the paused row resumes it
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(500, service.getCurrentPosition());       // the next track starts where it was left
        // Unregisters the cache so later tests don't see progress 500 for evening.wav.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndStops() {
        service.setPlaylist(twoAssets("Audio368811", "missing.wav", "evening.wav"));
        send("PLAY", 0);
        // The failed open still reports Preparing first, then Stopped, then the error message.
        assertEquals(List.of("Preparing", "Stopped", "Unable to play this track"), events);
    }
}
