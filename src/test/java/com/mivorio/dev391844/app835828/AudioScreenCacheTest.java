package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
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
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs on the screens whose context menu offers them, run as a user runs them:
 * the row's menu, through the screen's bound AudioCacheService, FileDownloader and AudioService.
 * Row 0 is a bundled asset and row 2 a remote file (localhost:8765, AppRunner.serve).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenCacheTest {
    private static final String P = "com.mivorio.dev391844.app835828.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio377202.class }, { Audio377203.class } });
    }

    private final String screen;
    private Activity activity;
    private AudioService service;

    public AudioScreenCacheTest(Class<? extends Activity> screen) {
        this.screen = screen.getSimpleName();
    }

    @Before
    public void openScreen() throws Exception {
        AppRunner.serve();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Activity launcher = AppRunner.startLauncher();
        service = AppRunner.service(AudioService.class);
        activity = AppRunner.open(launcher, launcher.getString(id(screen + "_activity_title", "string")));
        layout();
    }

    @After
    public void tearDown() {
        AppRunner.reset();
    }

    @Test
    public void downloadsARowAndPlaysItFromTheCache() throws Exception {
        pick(2, R.string.audio_context_menu_download_and_play, true);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(array("track_titles")[2], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(cached(2).downloaded);
        assertEquals("Playing", cacheState(2));
    }

    @Test
    public void downloadsARowThenDeletesIt() throws Exception {
        pick(2, R.string.audio_context_menu_download, true);
        assertEquals("Downloaded", cacheState(2));
        File file = new File(AudioCacheService.getCacheMap("audio_cache.dat").getPath(uri(2)));
        assertTrue(file.exists());

        pick(2, R.string.audio_context_menu_delete, true);
        assertFalse(file.exists());
        assertFalse(cached(2).downloaded);
        assertEquals("Ready", cacheState(2));
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception {
        pick(2, R.string.audio_context_menu_download, false);
        assertEquals(CacheItem.CacheState.QUEUED, cached(2).state);
        pick(2, R.string.audio_context_menu_cancel_download, false);
        Intent intent;
        do
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!(P + "FileDownloader.action.CANCEL").equals(intent.getAction()));
        assertEquals(uri(2), intent.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        AppRunner.pages.remove("*.wav");
        pick(2, R.string.audio_context_menu_download, true);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals("Download failed", cacheState(2));
    }

    @Test
    public void resetsThePlayedPosition() throws Exception {
        pick(0, R.string.audio_context_menu_play, true);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        pick(0, R.string.audio_context_menu_pause, true);
        assertTrue(cached(0).progress > 0);

        pick(0, R.string.audio_context_menu_reset_position, true);
        assertEquals(0, cached(0).progress);
        assertEquals(0, service.getCurrentPosition());
    }

    // ==================== the screen, as a user drives it ====================

    private int id(String name, String type) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, RuntimeEnvironment.getApplication().getPackageName());
    }

    private String[] array(String suffix) {
        return activity.getResources().getStringArray(id(screen + "_" + suffix, "array"));
    }

    private String uri(int position) {
        return array("track_files")[position];
    }

    private CacheItem cached(int position) {
        return AudioCacheService.getCacheMap("audio_cache.dat").getItem(uri(position));
    }

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        layout();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String cacheState(int position) {
        return ((TextView) row(position).findViewById(R.id.cache_state)).getText().toString();
    }

    /** Long-presses the row and picks the entry with this text; runs the started services if asked. */
    private void pick(int position, int textId, boolean run) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(textId))) {
                activity.onContextItemSelected(item);
                if (run)
                    AppRunner.runServices();
                layout();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + activity.getString(textId));
    }
}
