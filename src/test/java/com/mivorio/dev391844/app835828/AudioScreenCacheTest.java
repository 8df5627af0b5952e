package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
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
import java.util.Arrays;
import java.util.Collection;

/**
 * The audio cache's jobs on each audio screen whose context menu offers them, run as a user runs
 * them: row 2 of each screen's playlist is a remote file on localhost:8765 (AppRunner.serve).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenCacheTest {
    private static final int REMOTE = 2;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio377192.class }, { Audio377193.class } });
    }

    private final String screen;
    private Activity activity;
    private AudioService service;
    private String uri;

    public AudioScreenCacheTest(Class<? extends Activity> screen) {
        this.screen = screen.getSimpleName();
    }

    @Before
    public void openScreen() throws Exception {
        AppRunner.serve();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity launcher = AppRunner.startLauncher();
        service = AppRunner.service(AudioService.class);
        activity = AppRunner.open(launcher, launcher.getString(id(screen + "_activity_title", "string")));
        uri = activity.getResources().getStringArray(id(screen + "_track_files", "array"))[REMOTE];
    }

    @After
    public void tearDown() {
        AppRunner.reset();
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        contextItem(REMOTE, R.string.audio_context_menu_download_and_play);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(uri, service.getCurrentItem().uri);
        assertEquals(state(CacheItem.CacheState.PLAYING), cacheStateText(REMOTE));
    }

    @Test
    public void downloadsThenDeletesTheTrack() throws Exception {
        contextItem(REMOTE, R.string.audio_context_menu_download);
        assertFalse(service.isPlaying());
        File file = new File(cache().getPath(uri));
        assertTrue(file.exists());
        assertEquals(state(CacheItem.CacheState.DOWNLOADED), cacheStateText(REMOTE));

        contextItem(REMOTE, R.string.audio_context_menu_delete);
        for (long end = System.currentTimeMillis() + 5000; file.exists() || cache().isDownloaded(uri); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            AppRunner.idle();
        }
        assertEquals(state(CacheItem.CacheState.READY), cacheStateText(REMOTE));       // to download again
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        AppRunner.pages.remove("*.wav");
        contextItem(REMOTE, R.string.audio_context_menu_download);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertFalse(cache().isDownloaded(uri));
    }

    @Test
    public void resetPositionStartsTheTrackAgain() throws Exception {
        row(0).performClick();
        AppRunner.runServices();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppRunner.idle();
        assertEquals(30000, service.getCurrentPosition());

        contextItem(0, R.string.audio_context_menu_reset_position);
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);
    }

    // ==================== the screen, as a user drives it ====================

    private int id(String name, String type) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, RuntimeEnvironment.getApplication().getPackageName());
    }

    private AudioCacheMap cache() {
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    private String state(CacheItem.CacheState state) {
        return activity.getResources().getStringArray(R.array.cache_states)[state.ordinal()];
    }

    private String cacheStateText(int position) {
        return ((TextView) row(position).findViewById(R.id.cache_state)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context menu entry with this text. */
    private void contextItem(int position, int textId) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(textId))) {
                activity.onContextItemSelected(item);
                AppRunner.runServices();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + activity.getString(textId));
    }
}
