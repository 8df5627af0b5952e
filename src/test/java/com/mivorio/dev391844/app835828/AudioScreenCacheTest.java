/*
 * Runs the audio cache's jobs on each of fourteen audio screens, given to the parameterized runner
 * by simple name. Before each test, setUp writes an old per-screen cache file holding position 77,
 * then opens the screen from the launcher. Media sources report 60-second tracks, AsyncTasks run
 * inline and storage is mounted. Tests pick context menu entries on a row through contextItem,
 * then read the row's cache-state label, the running AudioCacheService through cache(), and files
 * on disk. The row label is checked against the cache_states string at the CacheState's ordinal,
 * so the array's order must match the enum's.
 */
package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache's jobs on each audio screen, through its context menu: a remote file (row 2 of each
 * playlist, served on localhost:8765) is downloaded and played from its file, downloaded, cancelled and
 * deleted, a failed download is reported, a track's kept position is reset, and the cache outlives the
 * process, with the screen's old cache file merged once.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenCacheTest {
    /**
     * The runner builds one test instance per array, passing the simple name; "{0}" puts that name
     * in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Stream.of(Audio368811.class, Audio372545.class, Audio377180.class, Audio377192.class, Audio377193.class, Audio442520.class, Audio377195.class, Audio377199.class, Audio371033.class, Audio371036.class, Audio377202.class, Audio377203.class, Audio442517.class, Audio442518.class).map(c -> new Object[] { c.getSimpleName() }).collect(Collectors.toList());
    }

    /** A track that only the screen's old cache file (from before the shared audio_cache.dat) knows. */
    private static final String OLD = "http://localhost:8765/old.wav";

    /**
     * The simple name builds the resource names <screen>_activity_title and <screen>_track_files,
     * and the old cache file name <screen>_cache.dat.
     */
    private final String screen;
    private Activity activity;
    private AudioService service;
    private String remote;

    public AudioScreenCacheTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void openScreen() throws Exception {
        AppRunner.serve();
        // Every data source reports a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTasks run at once on the calling thread, so their results are in place when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Written before the launcher starts, so the screen's first open finds the old file and
        // merges it.
        oldCache(77);       // as an earlier version of the app left it
        Activity launcher = AppRunner.startLauncher();
        // The AudioService is fetched only after the launcher has started.
        service = AppRunner.service(AudioService.class);
        int title = RuntimeEnvironment.getApplication().getResources().getIdentifier(screen + "_activity_title", "string",
                RuntimeEnvironment.getApplication().getPackageName());
        activity = AppRunner.open(launcher, launcher.getString(title));
        int files = activity.getResources().getIdentifier(screen + "_track_files", "array", activity.getPackageName());
        // Index 2 of the track files is the remote file, which is also row 2 of the list.
        remote = activity.getResources().getStringArray(files)[2];
    }

    @After
    public void tearDown() {
        AppRunner.reset();
    }

    @Test
    public void downloadsARemoteTrackAndPlaysItFromItsFile() throws Exception {
        contextItem(2, R.string.audio_context_menu_download_and_play, true);
        assertTrue(service.isPlaying());
        assertEquals(remote, service.getCurrentItem().uri);
        // Not streaming: playback comes from the downloaded file, and the row shows PLAYING.
        assertFalse(service.isStreaming());
        assertEquals(state(CacheItem.CacheState.PLAYING), cacheStateOfRow(2));
    }

    @Test
    public void downloadsThenDeletesARemoteTrack() throws Exception {
        contextItem(2, R.string.audio_context_menu_download, true);
        File file = new File(cache().getFilePath(remote));
        assertTrue(file.exists());
        assertEquals(state(CacheItem.CacheState.DOWNLOADED), cacheStateOfRow(2));

        contextItem(2, R.string.audio_context_menu_delete, true);
        // The delete finishes off the test thread. Each pass sleeps 10 ms and idles the main
        // looper, and fails after 5 s.
        for (long end = System.currentTimeMillis() + 5000; file.exists() || cache().getItem(remote).downloaded; ShadowLooper.idleMainLooper()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertFalse(file.exists());
        // Once the file is gone the download entry is back; false leaves the new download unrun.
        contextItem(2, R.string.audio_context_menu_download, false);     // offered again
    }

    @Test
    public void reportsAFailedDownloadAndKeepsNoFile() throws Exception {
        // Without the page for .wav files the download fails; the toast must name the 404, and the
        // cache directory must stay empty.
        AppRunner.pages.remove("*.wav");
        contextItem(2, R.string.audio_context_menu_download, true);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals(state(CacheItem.CacheState.ERROR), cacheStateOfRow(2));
        assertEquals(0, new File(cache().getCacheDirectory()).list().length);
    }

    /** The screen's part: a queued download offers its cancel, which goes to the downloader (AudioCacheServiceTest). */
    @Test
    public void cancelsAQueuedDownload() throws Exception {
        // With false the services don't run, so the download stays QUEUED and the row offers its
        // cancel.
        contextItem(2, R.string.audio_context_menu_download, false);
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(remote).state);
        contextItem(2, R.string.audio_context_menu_cancel_download, false);
        Intent cancel;
        // Other started services are skipped until the downloader's CANCEL intent; the loop fails
        // if there is none.
        do
            cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"com.mivorio.dev391844.app835828.FileDownloader.action.CANCEL".equals(cancel.getAction()));
        assertEquals(remote, cancel.getStringExtra("com.mivorio.dev391844.app835828.extra.FROM_URI"));
    }

    @Test
    public void resetsTheKeptPosition() throws Exception {
        // Row 0 is a bundled asset, so its position is kept under the asset's URI.
        contextItem(0, R.string.audio_context_menu_play, true);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user drag to 30000 followed by pause; runServices lets the position be stored, and
        // playback may have moved it past 30000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        activity.findViewById(R.id.pause).performClick();
        AppRunner.runServices();
        String asset = service.getCurrentItem().uri;
        assertTrue(cache().getItem(asset).progress >= 30000);

        contextItem(0, R.string.audio_context_menu_reset_position, true);
        // Resetting clears both the stored progress and the player's current position.
        assertEquals(0, cache().getItem(asset).progress);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void keepsTheCacheAcrossRestartsAndMergesTheOldCacheOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first open merged the old file's 77 and deleted the file.
        assertEquals(77, cache().getItem(OLD).progress);
        assertFalse(app.getFileStreamPath(screen + "_cache.dat").exists());
        contextItem(2, R.string.audio_context_menu_download, true);

        // The app's process ends, an old cache file turns up again, and the screen is opened anew.
        AppRunner.controller(activity).pause().stop().destroy();
        oldCache(99);
        AppRunner.reset();
        Activity launcher = AppRunner.startLauncher();
        activity = AppRunner.open(launcher, launcher.getString(activity.getResources().getIdentifier(
                screen + "_activity_title", "string", activity.getPackageName())));

        // The earlier download survived the restart, with its file still on disk.
        assertTrue(cache().getItem(remote).downloaded);
        assertTrue(new File(cache().getFilePath(remote)).exists());
        assertEquals(state(CacheItem.CacheState.DOWNLOADED), cacheStateOfRow(2));
        // Still 77: the second old file is not merged, and it stays in place.
        assertEquals(77, cache().getItem(OLD).progress);
        assertTrue(app.getFileStreamPath(screen + "_cache.dat").exists());
    }

    // ==================== the screen, as a user drives it ====================

    /** Writes the screen's own cache file of the app's earlier versions, with a position kept for OLD. */
    private void oldCache(int progress) throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setProgress(OLD, progress);
        // The map is written under the screen's old file name in app storage.
        old.write(RuntimeEnvironment.getApplication(), screen + "_cache.dat");
    }

    private AudioCacheService cache() {
        return AppRunner.service(AudioCacheService.class);
    }

    private String state(CacheItem.CacheState state) {
        // The label of a state is the cache_states entry at that state's ordinal.
        return activity.getResources().getStringArray(R.array.cache_states)[state.ordinal()];
    }

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out the window at a fixed 480x800 makes the RecyclerView bind its
        // rows; without it, view holders can be missing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        // The scroll takes effect in the next layout, after which the row's view holder is bound.
        list.scrollToPosition(position);
        layout();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String cacheStateOfRow(int position) {
        return ((TextView) row(position).findViewById(R.id.cache_state)).getText().toString();
    }

    /** Long-presses the row and picks the entry with this text; the services then run, or not yet. */
    private void contextItem(int position, int textId, boolean runServices) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the menu the way a long press would.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by title text; if none matches, an AssertionError names the
            // text.
            if (item.getTitle().toString().equals(activity.getString(textId))) {
                activity.onContextItemSelected(item);
                if (runServices)
                    AppRunner.runServices();
                // A layout after the pick lets the rows show the new cache state.
                layout();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + activity.getString(textId));
    }
}
