/*
 * Runs each of fourteen audio screens from the launcher as a user would, through its buttons,
 * options menu and row context menus. The screen's PlaylistManager and the AudioService and
 * SetRingtoneService answer, with tracks and pages served locally. Before each test, setUp resets
 * the app, starts the server, and makes media report 60-second tracks, AsyncTasks run inline and
 * storage mounted. Every helper action runs the services and lays out the window again, so
 * assertions see settled views. restart() destroys the activity while the services keep their
 * state, which lets tests check what a new screen restores: modes, the saved playlist, the scroll
 * position and the current track.
 */
package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The jobs of each audio screen, run as a user runs them: from the launcher, through the
 * screen, its PlaylistManager, AudioService and SetRingtoneService. Each screen's playlist (its
 * track arrays) starts with two bundled assets, then a remote file, a live stream and a remote
 * playlist, all served here on localhost:8765.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    private static final int EXTRA_TRACKS = 16;      // the remote playlist's tracks (AppRunner.serve)

    /** The audio screens. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The runner builds one test instance per screen's simple name; "{0}" puts that name in
        // each test's name.
        return Stream.of(Audio368811.class, Audio372545.class, Audio377180.class, Audio377192.class, Audio377193.class, Audio442520.class, Audio377195.class, Audio377199.class, Audio371033.class, Audio371036.class, Audio377202.class, Audio377203.class, Audio442517.class, Audio442518.class).map(c -> new Object[] { c.getSimpleName() }).collect(Collectors.toList());
    }

    private final String screen;
    private Activity launcher;
    private Activity activity;
    private AudioService service;

    public AudioScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void openScreen() throws Exception {
        // A reset before serving, and again in tearDown, keeps one screen's services and server
        // counts from reaching the next.
        AppRunner.reset();
        AppRunner.serve();
        // Every track lasts 60000 ms, which the total time shows as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launcher = AppRunner.startLauncher();
        service = AppRunner.service(AudioService.class);
        open();
    }

    @After
    public void tearDown() {
        AppRunner.reset();
    }

    @Test
    public void playsTheListWithItsControls() throws Exception {
        String[] titles = array("track_titles");
        // The first two bundled titles and "Extra 1", the first track of the expanded remote
        // playlist, are on screen.
        assertTrue(AppRunner.visibleText(activity).containsAll(Arrays.asList(titles[0], titles[1], "Extra 1")));

        row(0).performClick();
        AppRunner.runServices();
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // After 2500 ms the current time shows "0:02": only whole seconds are shown.
        later(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A change of 30000 marked as from the user seeks the service there, and the label reads
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppRunner.idle();
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, service.getCurrentPosition());

        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        later(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        later(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        // Play resumes from the position reached at pause, not from 0.
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= 30000);
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));

        // Stop clears the title to the no_track text and shows play again.
        menu(R.id.stop);
        assertTrue(service.isStopped() && shown(R.id.play));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatComeFromButtonsAndMenuAndAreKept() throws Exception {
        // Each indicator click switches a mode and toasts it; the first repeat click gives
        // ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.shuffle_mode_on);
        // After a new activity, the menu's checked items come from the kept modes; the same holds
        // after both are switched back off.
        restart();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        restart();
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesThePlayingTrackAndARow() throws Exception {
        row(0).performClick();
        AppRunner.runServices();
        menu(R.id.share);
        // Sharing the playing track sends only its title; sharing row 2 sends its title and its
        // file URL, separated by a space.
        assertEquals(listeningTo(array("track_titles")[0]), sharedText());

        contextItem(2, R.string.audio_context_menu_share);
        assertEquals(listeningTo(array("track_titles")[2] + " " + array("track_files")[2]), sharedText());
    }

    @Test
    public void contextMenuPlaysPausesResumesAndStopsTheRow() throws Exception {
        String title = array("track_titles")[1];
        // Row 1 is the second bundled asset; each pick acts on it through the service.
        contextItem(1, R.string.audio_context_menu_play);
        assertTrue(service.isPlaying());
        assertEquals(title, text(R.id.track_title));
        contextItem(1, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused() && shown(R.id.play));
        contextItem(1, R.string.audio_context_menu_resume);
        assertTrue(service.isPlaying() && shown(R.id.pause));
        contextItem(1, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoShowsStreamStatsAndTagsAndFailsQuietly() throws Exception {
        String[] titles = array("track_titles");
        contextItem(3, R.string.audio_context_menu_track_info);
        // Row 3 is the live stream. Its title line adds a blank line and the served song title,
        // and its stats must show the listeners text formatted with the served values 12 and 9.
        assertEquals(titles[3] + "\n\nNight Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));

        // Every asset file descriptor becomes the data source "asset", so the retriever returns
        // the artist registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Asset Artist", dialogText(R.id.artist_text));

        // Metadata for the remote file is registered under its URL.
        ShadowMediaMetadataRetriever.addMetadata(array("track_files")[2], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Remote Album", dialogText(R.id.album_text));

        // A stream whose stats page fails shows its title only, and is not asked again.
        AppRunner.pages.remove("/7.html");
        contextItem(3, R.string.audio_context_menu_track_info);
        assertEquals(titles[3], dialogText(R.id.title_text));
        assertFalse(dialog().findViewById(R.id.shoutcast_text).isShown());
        // The hit count of the failed stats page must not grow on a second lookup.
        int hits = AppRunner.hits.get("/7.html").get();
        contextItem(3, R.string.audio_context_menu_track_info);
        assertEquals(hits, AppRunner.hits.get("/7.html").get());

        // A bundled track's lookup that is still running when the screen is recreated starts again
        // in the new screen, before its playlist is back: Android restores the progress dialog (3)
        // by creating and preparing it again, as showDialog does here.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(0, R.string.audio_context_menu_track_info);
        activity = AppRunner.controller(activity).recreate().get();
        activity.showDialog(3);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void setsARowAsSoundAfterThePermissionFlows() throws Exception {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings access denied, the ringtone entry first shows a dialog, and its
        // positive button leads to the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        Intent settings;
        // Activities started for a result are skipped until the one for the write-settings screen.
        do
            settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));

        // Access is allowed before the result arrives, so the screen moves on and asks for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is reported to the screen with the request code it used, and runServices lets
        // the ringtone be set.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        AppRunner.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals(activity.getString(R.string.sound_set, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

        // With both permissions held, later entries set the sound at once; the live stream in row
        // 3 can't be set and only toasts.
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        contextItem(3, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThroughThePlaylistManagerAndTheSavedListLoadsNextTime() throws Exception {
        // The start expanded the remote playlist (no saved list yet) and saved it.
        assertEquals("SAVED", managerStatus());
        int rows = list().getAdapter().getItemCount();
        // The remote playlist's own row gives way to its 16 tracks, hence the files' count minus 1
        // plus EXTRA_TRACKS.
        assertEquals(array("track_files").length - 1 + EXTRA_TRACKS, rows);

        // A new playlist page with tracks "New 1" onward; refresh fetches and expands it, then
        // saves it again.
        AppRunner.pages.put("*.m3u", AppRunner.m3u("New", EXTRA_TRACKS));
        menu(R.id.refresh);
        assertTrue(AppRunner.visibleText(activity).contains("New 1"));
        assertEquals("SAVED", managerStatus());

        // The sum of hits on .m3u pages must not change across the restart: the new screen loads
        // the saved list without fetching.
        int hits = playlistHits();
        restart();
        assertEquals(hits, playlistHits());
        assertEquals(rows, list().getAdapter().getItemCount());
        assertTrue(AppRunner.visibleText(activity).contains("New 1"));
    }

    @Test
    public void keepsTheListPositionAndCurrentTrack() throws Exception {
        // Rows 0 to 3 are the two assets, the remote file and the stream, so "Extra k" is row k +
        // 3, and row 12 is "Extra 9".
        list().scrollToPosition(12);
        layout();
        row(12).performClick();
        AppRunner.runServices();
        // After scrolling, the first fully shown row is not 0; the new screen must restore the
        // same row and mark row 12 as current.
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertNotEquals(0, first);

        restart();
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Extra " + (12 - 3), text(R.id.track_title));
        assertTrue(row(12).isActivated());
    }

    // ==================== the screen, as a user sees and drives it ====================

    private void open() throws Exception {
        // The screen is opened by its title text as shown in the launcher.
        activity = AppRunner.open(launcher, launcher.getString(id(screen + "_activity_title", "string")));
        layout();
    }

    /** Leaves the screen and comes back, as a new activity (the services keep running). */
    private void restart() throws Exception {
        AppRunner.controller(activity).pause().stop().destroy();
        // Running the services between destroy and open lets them finish what the leaving screen
        // started.
        AppRunner.runServices();
        open();
    }

    private int id(String name, String type) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, RuntimeEnvironment.getApplication().getPackageName());
    }

    private String[] array(String suffix) {
        return activity.getResources().getStringArray(id(screen + "_" + suffix, "array"));
    }

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    private int playlistHits() {
        // Adds up the hit counts of every served path ending in ".m3u".
        return AppRunner.hits.entrySet().stream().filter(e -> e.getKey().endsWith(".m3u")).mapToInt(e -> e.getValue().get()).sum();
    }

    /** The status the screen's PlaylistManager keeps in its preferences. */
    private String managerStatus() {
        // Each screen's PlaylistManager keeps its status in its own preferences file, named after
        // the screen.
        return activity.getSharedPreferences("com.mivorio.dev391844.app835828." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        list().scrollToPosition(position);
        layout();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        AppRunner.runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        AppRunner.runServices();
        layout();
    }

    private Menu optionsMenu() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Preparing the toolbar's menu sets the checked state of the mode items.
        activity.onPrepareOptionsMenu(menu);
        return menu;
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
                layout();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + activity.getString(textId));
    }

    /** Lets time pass on the main thread. */
    private void later(long millis) {
        // Advances the main looper's clock by millis, running the tasks that fall due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private String listeningTo(String what) {
        return activity.getString(R.string.listening_to, what);
    }

    private String sharedText() {
        // The next started activity must be an ACTION_SEND; its text extra is the shared text.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
