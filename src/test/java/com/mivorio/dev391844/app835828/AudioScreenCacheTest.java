package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * The audio cache's jobs on each screen that offers them in its context menu, as a user runs them:
 * row 2 of each screen's playlist is a remote file on localhost:8765 (AppRunner.serve).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenCacheTest {
    private static final String P = "com.mivorio.dev391844.app835828.";

    /** The screens whose context menu offers the cache jobs; each later one joins this list. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { "Audio442520" } });
    }

    private final String screen;
    private Activity launcher;
    private Activity activity;
    private AudioService service;
    private String remote;

    public AudioScreenCacheTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void openScreen() throws Exception {
        AppRunner.serve();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launcher = AppRunner.startLauncher();
        service = AppRunner.service(AudioService.class);
        open();
        remote = activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_files", "array", activity.getPackageName()))[2];
    }

    @After
    public void tearDown() {
        AppRunner.reset();
    }

    @Test
    public void downloadsARowAndPlaysItFromTheCache() throws Exception {
        contextItem(2, R.string.audio_context_menu_download_and_play, true);
        assertTrue(cache().getItem(remote).downloaded);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(state(CacheItem.CacheState.PLAYING), rowState(2));
    }

    @Test
    public void downloadsARowKeepsItAcrossARestartAndDeletesIt() throws Exception {
        contextItem(2, R.string.audio_context_menu_download, true);
        File file = new File(cache().getPath(remote));
        assertTrue(file.exists());
        assertFalse(service.isPlaying());
        AppRunner.controller(activity).pause().stop().destroy();
        AppRunner.runServices();
        open();
        assertEquals(state(CacheItem.CacheState.DOWNLOADED), rowState(2));

        contextItem(2, R.string.audio_context_menu_delete, true);
        assertFalse(file.exists() || cache().getItem(remote).downloaded);
        assertNotEquals(state(CacheItem.CacheState.DOWNLOADED), rowState(2));
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception {
        contextItem(2, R.string.audio_context_menu_download, false);
        assertEquals(state(CacheItem.CacheState.QUEUED), rowState(2));
        contextItem(2, R.string.audio_context_menu_cancel_download, false);
        Intent cancel = null;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            cancel = started;
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(remote, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void resetsTheSavedPositionOfARow() throws Exception {
        contextItem(0, R.string.audio_context_menu_play, true);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        contextItem(0, R.string.audio_context_menu_reset_position, true);
        assertTrue(service.getCurrentPosition() < 1000);

        String asset = service.getCurrentItem().uri;
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        contextItem(1, R.string.audio_context_menu_play, true);
        assertTrue(cache().getItem(asset).progress >= 30000);
        contextItem(0, R.string.audio_context_menu_reset_position, true);
        assertEquals(0, cache().getItem(asset).progress);
    }

    @Test
    public void aFailedDownloadIsReportedAndLeavesNoFile() throws Exception {
        AppRunner.pages.remove("*.wav");
        contextItem(2, R.string.audio_context_menu_download, true);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals(state(CacheItem.CacheState.ERROR), rowState(2));
        assertFalse(cache().getItem(remote).downloaded);
        assertEquals(0, new File(cache().getDirectory()).list().length);
    }

    // ==================== the screen, as a user drives it ====================

    private void open() throws Exception {
        activity = AppRunner.open(launcher, launcher.getString(launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName())));
        layout();
    }

    private AudioCacheMap cache() {
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    private String state(CacheItem.CacheState state) {
        return activity.getResources().getStringArray(R.array.cache_states)[state.ordinal()];
    }

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        layout();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowState(int position) {
        return ((TextView) row(position).findViewById(R.id.cache_state)).getText().toString();
    }

    /** Long-presses the row and picks the context menu entry with this text; then Android runs the started services. */
    private void contextItem(int position, int textId, boolean runServices) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(textId))) {
                activity.onContextItemSelected(item);
                if (runServices)
                    AppRunner.runServices();
                else
                    AppRunner.idle();
                layout();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + activity.getString(textId));
    }
}
