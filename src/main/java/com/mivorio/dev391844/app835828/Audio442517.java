/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService for playback
 * and a bound AudioCacheService for downloads, using start-service intents and direct calls. The
 * playlist is either built at once from four resource arrays or, when it is expandable, loaded or
 * expanded by Audio442517_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Player and cache broadcasts update the seek bar, the play/pause
 * buttons, the title and the rows. onStart binds both services and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters, so service references and receivers are live
 * only between those calls. Shuffle and repeat modes persist in a named preferences file, while
 * the scroll position and current track go to the activity's own preferences.
 */
package com.mivorio.dev391844.app835828;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio442517 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether a parent
     * activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    static {
        enabled = true;
    }

    /**
     * Set by onToolbarSwatchReady only when a real colour (not -1) arrives, and painted as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeUtils, and the share actions use it
     * to build the fallback "listening to" text with the app name.
     */
    int themeIndex = -1;

    /**
     * The context-menu group (ringtone, notification or alarm) and row index waiting on a
     * permission dialog, the write-settings screen or a permission result; -1 in both means
     * nothing is pending, and every outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and reused by showToast, which replaces its text on
     * each call.
     */
    private Toast toast = null;
    private AudioCacheController cacheHelper;
    /**
     * The most recent cache-reconciliation task; updateCacheStatus cancels it before starting a
     * new one, and onStop cancels it and drops it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Created on the thread that builds the activity; the track-info callbacks post through it so
     * dialogs are shown on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds share text as "title (artist, album, year) uri" and wraps it in the listening_to
     * string. Example: title "Song", no artist, album "LP", year "1999", no shareable URI gives
     * "Song (LP, 1999)". With no title the bare URI is used; with neither, the empty text is still
     * passed to the format.
     */
    private String describeTrack(final AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;

            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean isArtist = artist != null && artist.length() > 0;
            final boolean isAlbum = album != null && album.length() > 0;
            final boolean isYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one of the three parts is non-empty, and the
            // present parts are joined by ", " in the fixed order artist, album, year.
            if (isArtist || isAlbum || isYear) {
                text += " (";
                if (isArtist) {
                    text += artist;
                    if (isAlbum) text += ", " + album;
                    if (isYear) text += ", " + year;
                } else if (isAlbum) {
                    text += album;
                    if (isYear) text += ", " + year;
                } else if (isYear) {
                    text += year;
                }
                text += ")";
            }
            // Only items that report a shareable URI get it appended, separated by a space.
            if (item.hasShareableUri()) {
                if (text.length() > 0) text += " ";
                text += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Second step of the set-as flow, after the write-settings check. It records the request
     * first, so a later dialog or permission result can finish it. If storage permission is
     * already held it applies the sound at once and clears the request. Otherwise it requests the
     * permission, showing a rationale dialog first when the platform asks for one. The group id
     * doubles as the permission request code, which onRequestPermissionsResult maps back to a
     * RingtoneManager type.
     */
    private void setAsWithStorage(final int type, final int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(Audio442517.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Each menu group maps to its RingtoneManager type. Any other type applies nothing,
            // though the pending request is still cleared below.
            switch (type) {
                case GROUP_RINGTONE:
                    setAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    setAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM_SOUND:
                    setAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(Audio442517.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored group id, so the result
                                    // arrives in onRequestPermissionsResult under one of the three
                                    // group cases.
                                    ActivityCompat.requestPermissions(Audio442517.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel and any other button drop the request, so a later
                                // permission result cannot apply a stale row.
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
        } else {
            // No rationale is needed, so the system prompt is shown directly; the pending fields
            // stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(Audio442517.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the oldest
     * acceptable age of the copy. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxDiskAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.action.LOAD",
                null, this, Audio442517_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio442517_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDiskAgeMillis);
        startService(intent);
    }

    /**
     * Row taps arrive here; negative positions (such as RecyclerView.NO_POSITION, -1) are ignored,
     * and any other position is played through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * These flags gate both which context-menu entries are added and whether their handlers act.
     * showShareAction decides whether the toolbar share item is kept.
     */
    private boolean allowRingtone = true,
            allowNotificationSound = true,
            allowAlarmSound = true,
            allowShare = true,
            showShareAction = true;

    /**
     * Each entry's item id is the row position, and its group id names the action, so
     * onContextItemSelected reads both straight back from the MenuItem. A null item still gets
     * play and the set-as entries, but no info, cache or reset entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Any row can be played; the row the service is on can also be resumed or paused, and
        // stopped.
        contextMenu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
            if (audioService.isPaused()) {
                // Resume uses GROUP_PLAY_FROM_CACHE, which onContextItemSelected handles exactly
                // like GROUP_PLAY, so resuming replays this row through playTrack.
                contextMenu.add(GROUP_PLAY_FROM_CACHE, position, 0, R.string.audio_context_menu_resume);
            } else {
                contextMenu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            contextMenu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // A remote file can be downloaded into the cache (and played when it is there), its
        // download cancelled, or its cached file deleted, by its cache state.
        if (item != null && item.isCacheable()) {
            // Without a bound cache service an empty CacheItem stands in, so the state checks
            // below still run.
            CacheItem cached = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            if (cached.downloaded) {
                contextMenu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                contextMenu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Live streams have no stored position, so only other tracks get a reset entry.
        if (item != null && !item.type.isLiveStream()) {
            contextMenu.add(GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
        }
        // The ringtone entry also needs a phone radio, since a ringtone is meaningless on a device
        // that cannot take calls.
        if (allowRingtone && hasPhoneRadio())
            contextMenu.add(GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        if (allowNotificationSound) contextMenu.add(GROUP_NOTIFICATION_SOUND,
                position, 0, R.string.audio_context_menu_notification_sound);
        if (allowAlarmSound) contextMenu.add(GROUP_ALARM_SOUND, position, 0,
                R.string.audio_context_menu_alarm_sound);
        if (allowShare) contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
     * playlist, keeps the current shuffle and repeat modes, and is pushed to the player when that
     * is appropriate. A missing saved copy triggers expansion, and an expansion error stops the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // changedService ends up true only when the service is bound and either holds no
                // playlist or holds the one now on screen; with Java precedence the test is
                // "service null, or (service has a playlist and it differs)". It is computed
                // before playlist is replaced, so the comparison uses the old list.
                boolean changedService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changedService = false;
                }
                // The modes are read before the swap, so the incoming playlist takes the modes now
                // in effect (saved preferences first) rather than whatever it carries.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio442517_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // At this point playlist already refers to the new list, so syncPlayerPlaylist
                    // compares the service's list with the new one and carries over the service's
                    // current track and player state.
                    syncPlayerPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(Audio442517.this.getShuffleMode());
                    updateRepeatIndicator(Audio442517.this.getRepeatMode());
                    // A loaded playlist is written back through savePlaylist. The expanded branch
                    // below skips this step, because the expand request asked the manager to save
                    // after expanding.
                    savePlaylist();
                    if (changedService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The playback UI is rebuilt against the new list, and the time display blinks
                    // again if this playlist's playback was paused.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is expanded from the resource arrays;
                // expandPlaylist also starts the refresh indicator.
                expandPlaylist();
            } else if ("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changedService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changedService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio442517_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(Audio442517.this.getShuffleMode());
                    updateRepeatIndicator(Audio442517.this.getRepeatMode());
                    if (changedService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops after every expansion result, even when the manager
                // has no current playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the extra does not
                    // name one of its constants.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error needs handling here, because only expansion
                        // shows the refresh indicator.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the player's broadcasts in the controls. Every broadcast is dropped unless the
     * service's playlist is this activity's, so another playlist's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (! isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since Enum.valueOf throws
                // for null or unknown names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: its title is shown, the pause button appears,
                    // and the progress is reset to 0:00 before the duration is known.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no_track
                    // placeholder, which is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing needs the full refresh, because only refreshPlaybackUi reads the
                        // duration and restarts the once-a-second progress updater.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the list's playing marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                // The playing item's cache state follows the player.
                updateCacheStatus();
            } else if ("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the service's getDuration, which
                    // refreshPlaybackUi uses as the seek bar's maximum.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev391844.app835828.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A new title arriving while the
                // player is stopped is blanked instead of shown, unless the placeholder is up.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change alters which row is current, so cache states are reconciled
                // again.
                updateCacheStatus();
            } else if ("com.mivorio.dev391844.app835828.broadcast.ERROR".equals(action)) {
                // Player errors replace the title text; a broadcast without a message changes
                // nothing.
                String text = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Set from the binder when the cache service connects and cleared on disconnect or in onStop.
     * While it is null, the menu actions fall back to start-service intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Receives the cache service's broadcasts. STATUS_CHANGE, DOWNLOADED and DELETED all reach the
     * last branch and only redraw the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR".equals(action)) {
                // A failed download names its reason; other errors carry none and show nothing.
                final String message = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Audio442517.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache file has loaded, so the rows' states can be brought in line with it.
                updateCacheStatus();
            } else if (recyclerView != null) {
                // A track's cache state changed: its row shows the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a fresh background reconciliation of cache states. Any earlier task is cancelled
     * first, and a cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the
     * latest run redraws the rows.
     */
    private void updateCacheStatus() {
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }

    /**
     * Copy of the text last put in the title view. It is compared with the no_track placeholder in
     * several places and saved across recreation.
     */
    private String statusText;

    /**
     * The title view is looked up lazily, because playTrack and onStop clear the cached reference;
     * the text is kept in statusText even when the view cannot be found.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The playlist shown by the adapter. It is replaced by manager broadcasts, by the directly
     * built list in onCreate, or by the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded through the playlist manager. It decides
     * loading in onCreate, saving in onStop and reloading in onRestart, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once by
     * whichever of refreshAdapter or onServiceConnected first has both a playlist and a service,
     * then reset.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item; expanding its action view is the progress indicator. It is null
     * until the options menu exists, or when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it,
     * and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Starts expansion of the playlist from the four resource arrays. An empty playlist carrying
     * the name, source, modes and owner class is placed in the manager's current slot before the
     * EXPAND intent is sent, because the intent itself carries only resource ids and the file
     * name. The name matches the one used in onCreate's direct build. The refresh indicator stays
     * on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio442517_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio442517/playlist_835828_391844_442517";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio442517_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442517_track_files);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442517_track_titles);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442517_track_descriptions);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442517_track_types);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio442517_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * bindingInProgress stops onStart from binding a second time while a bind is pending; it stays
     * true until onStop clears both flags.
     */
    private boolean audioServiceBound = false, bindingInProgress = false;
    private AudioService audioService;

    /**
     * Puts the playlist into the list, creating the adapter on first use with this activity as
     * click listener and context-menu creator, otherwise swapping the list into the existing
     * adapter. It then restores the saved scroll position. If the service is bound it handles a
     * pending auto-play request. Without a service, auto-play waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio442517));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
                // With Java precedence this reads "stopped, or (paused and on another playlist)",
                // so a playing service is never interrupted. Example: autoPlayTrack is 3 and the
                // service is paused on this same playlist, so nothing plays and the request is
                // still dropped.
                if (audioService.isStopped() || audioService.isPaused() && !sameItem) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameItem) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request the method ends here, leaving autoPlayFirst untouched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Makes index current in the activity's playlist, then starts it in the player. The item is
     * fetched through the adapter, so nothing plays until refreshAdapter has installed one. The
     * service gets the playlist with start position 0 and auto-resume off, and a play intent
     * carries the index. The same intent is used to bind if no binding exists yet; otherwise the
     * UI refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio442517.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again on the next
            // update.
            titleView = null;
            if (!audioServiceBound) {
                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when a service is connected and its playlist is the same playlist as the one shown
     * here; most player-driven UI updates depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 (Marshmallow) writing system settings needs no runtime grant; from 23 on, the
     * user must allow it in system settings.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(Audio442517.this);
    }

    /**
     * First step of the set-as flow on API 23 and later. It stores the request and asks the user
     * to open the system write-settings screen for this package. onActivityResult then continues
     * into setAsWithStorage, while cancelling or declining clears the request.
     */
    private void requestWriteSettings(final int type, final int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound needs external storage in the MEDIA_MOUNTED state; read-only or absent
     * storage fails this test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, the request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean needStartLater = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            needStartLater = true;
        }
        startProgressWhenReady = needStartLater;
    }

    /**
     * Collapses the indicator and also cancels any deferred start, so a late menu build does not
     * show progress for finished work.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Cached control views; seekBar and titleView are cleared in onStop, and the time views are
     * looked up lazily by their setters.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Rebuilds the playback controls from the service. The seek bar is enabled only while the
     * service plays this playlist; if the track is prepared it gets the duration as maximum, the
     * title and position, and a one-second progress update is scheduled while playing. Otherwise
     * every control is reset and the no_track placeholder is shown. The seek bar is looked up
     * again on every call.
     */
    private void refreshPlaybackUi() {
        seekBar = this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is shown only when no title is cached or the placeholder
                    // is showing, so any other text already on screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String posText;
                    // -1 means the service has no position to report, so the bar and text show 0
                    // instead.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    int total = audioService.getDuration();
                    String totalText;
                    if (total != -1) {
                        totalText = TimeFormatter.format(total);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekbar,
                                                  final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only user drags seek, and only while this playlist is playing; the
                            // time text follows the thumb either way.
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekbar) {}
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekbar) {}
                });

                // The service is non-null here because isPlayingThisPlaylist checked it.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(s);
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist;
     * otherwise the play button shows. Example: playing is true but the service plays another
     * playlist, so the play button is visible.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean refreshNeeded = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(refreshNeeded ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(refreshNeeded ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the seek bar and current-time text to zero, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Sends the playlist to the manager for writing. The list goes into the manager's static
     * current slot first, because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.action.SAVE",
                null, this, Audio442517_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio442517_playlist.json");
        Audio442517_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Makes the current time flash while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the time visible after stopping, so a stop during the invisible phase does not hide
     * it; without a known time view nothing happens.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reschedules itself every second while the service is playing, so a pause or stop ends the
     * chain. It also ends once the service reference or onStop clears seekBar. A -1 position is
     * passed to the seek bar as it is, and ProgressBar clamps it into its range, while the text
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Connection to the audio service. It takes the service from the binder's serviceRef,
     * refreshes the controls and reconciles playlists. An empty service adopts ours. When the
     * service already has this same playlist, the activity adopts the service's instance instead.
     * A different non-empty playlist in the service is left alone. Then any auto-play request
     * runs, and the shuffle and repeat indicators are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Only set the playlist in the audio service without changing the
                    // current position
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // The requested-track branch checks the player's state first, while the
                // autoPlayFirst branch below plays track 0 without checking.
                if (autoPlayTrack >= 0) {
                    // As when the list arrives later, a requested track never interrupts playback.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the cache service. After binding it selects the shared cache file, merges this
     * activity's own cache file into it, and reconciles cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio442517_cache.dat");
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // All cache references are dropped on disconnect, so the menu actions fall back to
            // start-service intents.
            cacheServiceBound = false;
            audioCacheService = null;
            cacheHelper = null;
        }
    };

    // Hands the given playlist to the audio service, keeping the track it is currently on
    private void syncPlayerPlaylist(final Playlist newPlaylist) {
        // If the service has no playlist, it simply receives the new one. If its playlist is the
        // very object now held in playlist, only the player state is copied. If it is a different
        // object for a different playlist, the method returns without touching the service.
        // Otherwise the service's current track is located in the new list, directly by identity
        // or equality and then by URI, and made current there.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Example: the service plays an item at index 4 whose
                    // URI now sits at index 2 in the new list, so indexOf or indexOfUri yields 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, a file name is given, and the service's path for
     * it exists on disk.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the first fully visible row (0 when none is) in the activity's own preferences,
     * together with the playlist's player state and current track. commit writes synchronously
     * before returning.
     */
    private void saveListState() {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev391844.app835828.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF, so whenever preferences are returned the saved value wins. valueOf
     * throws if the stored string names no RepeatMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * Preference first; the playlist, then the service, then OFF are used only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode != null) return mode;
        if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * Reads the key "PLAYLIST_MODE" with SEQUENTIAL as the default; valueOf throws for an unknown
     * stored name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * Same precedence as getRepeatMode: saved preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode != null) return mode;
        if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour, and SHUFFLE keeps the current
     * drawable and tints it active. Any other mode resets to the inactive icon and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and the service's playlist, updates the
     * indicator, persists the mode and optionally toasts. The order is changed only when turning
     * shuffle on. The service's list is shuffled only if its order differs from ours. Example:
     * when both references are the same object, the first shuffle makes hasSameOrder true, so it
     * is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon, tinted
     * inactive or active. Any other mode resets and returns early.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the indicator, stores the name under
     * "REPEAT_MODE" and shows the message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Context-menu group ids, one per action. The first three are also the permission request
     * codes checked in onRequestPermissionsResult, and GROUP_PLAY_FROM_CACHE is handled exactly
     * like GROUP_PLAY.
     */
    private static final int GROUP_RINGTONE = 1,
            GROUP_NOTIFICATION_SOUND = 2,
            GROUP_ALARM_SOUND = 3,
            GROUP_SHARE = 4,
            GROUP_TRACK_INFO = 6,
            GROUP_DOWNLOAD_AND_PLAY = 11,
            GROUP_DOWNLOAD = 12,
            GROUP_CANCEL_DOWNLOAD = 13,
            GROUP_PLAY = 14,
            GROUP_PLAY_FROM_CACHE = 15,
            GROUP_PAUSE = 16,
            GROUP_STOP = 17,
            GROUP_RESET_POSITION = 18,
            GROUP_DELETE = 19;

    /**
     * Request code for the write-settings screen, kept apart from the group ids that also serve as
     * permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dispatches context-menu choices. The item id carries the row position set in
     * onCreateItemContextMenu, and the group id the action. Handled groups return true, while
     * unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case GROUP_RINGTONE:
                    if (allowRingtone) {
                        // The set-as flow runs in order: the write-settings grant (API 23 and
                        // later), then storage permission in setAsWithStorage, then setAs.
                        if (canWriteSettings()) {
                            setAsWithStorage(groupId, index);
                        } else {
                            requestWriteSettings(groupId, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            setAsWithStorage(groupId, index);
                        } else {
                            requestWriteSettings(groupId, index);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            setAsWithStorage(groupId, index);
                        } else {
                            requestWriteSettings(groupId, index);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (allowShare) {
                        int errorMsgId = 0;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                // Falls back to a generic "listening to" line with the app name
                                // when the description comes out empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeUtils.getAppName(Audio442517.this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorMsgId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMsgId = R.string.error_no_playlist;
                        }
                        if (errorMsgId != 0) {
                            Toast.makeText(Audio442517.this, errorMsgId, Toast.LENGTH_LONG).show();
                        } else if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only the item is recorded and the progress dialog shown; the actual lookup
                // starts in onPrepareDialog for GETTING_INFO_DIALOG_ID.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(index);
                        if (info != null) {
                            gettingTrackInfo = info;
                            showDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Download and play: a PendingIntent that plays this row of this playlist is built
                // and handed to the cache service, which downloads the file with autoplay on. The
                // play intent carries the playlist id, the manager's action prefix, the title, and
                // a nested PendingIntent that reloads the playlist file. Both PendingIntents get
                // fresh codes from RequestCodes.next, because a PendingIntent with an equal intent
                // and the same request code would return the existing one.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            int cacheNotificationId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev391844.app835828.audio.action.PLAY",
                                    null, Audio442517.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio442517_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio442517_PlaylistManager.createLoadIntent(Audio442517.this,
                                    "Audio442517_playlist.json");
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio442517.this,
                                            RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(Audio442517.this,
                                    cacheNotificationId, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // With a bound service the download is requested directly;
                                // otherwise a DOWNLOAD intent carries the URI, the autoplay flag
                                // and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                            false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio442517.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playing, queued either directly or through a DOWNLOAD intent
                // with autoplay off; live streams and non-cacheable items are skipped.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service, since no intent fallback is sent here.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case GROUP_PLAY:
                case GROUP_PLAY_FROM_CACHE:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a menu opened on another row does nothing.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, Audio442517.this, audioService.getClass()));
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, Audio442517.this, audioService.getClass()));
                    }
                    break;
                // For the playing row the player seeks to 0 and the cached progress is zeroed; for
                // any other row only the cache service's stored progress is zeroed. Either way a
                // connected audio service is required, and rows are redrawn only if something
                // changed.
                case GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refreshNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refreshNeeded = true;
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, directly through the bound service or through a DELETE
                // intent carrying the URI.
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved state, reads the auto-play extra and obtains
     * the playlist. Expandable playlists go through the playlist manager unless it is already
     * busy; others are built at once from the resource arrays. Broadcast receivers and service
     * bindings are set up later, in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio442517_activity_title);

        // The controls stub is replaced by the music_controls layout. NO_ID as the inflated id
        // leaves the layout root's own id in place, and the stub is hidden if inflation yields
        // nothing.
        final ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        // One local variable is reused to wire prev, next, shuffle and repeat to onClick.
        ImageButton stopButton = findViewById(R.id.prev);
        if (stopButton != null) stopButton.setOnClickListener(this);
        stopButton = findViewById(R.id.next);
        if (stopButton != null) stopButton.setOnClickListener(this);
        stopButton = findViewById(R.id.indicator_shuffle);
        if (stopButton != null) stopButton.setOnClickListener(this);
        stopButton = findViewById(R.id.indicator_repeat);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeUtils.getAppNameResId(this);
        }

        // True when a track-info lookup was in progress at save time. Like showingTrackInfo, it
        // makes the playlist load accept no saved copy by age (0).
        boolean possibleAutoTour = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            possibleAutoTour = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, the playlist is obtained now: loaded for expandable resources,
        // built directly otherwise. When it is busy, no new request is sent; the flags are
        // recomputed only on a fresh start, because a saved state has already restored them, and
        // the indicator is shown if an expansion is running.
        if (! Audio442517_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442517_track_types,
                    R.array.Audio442517_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved copy is accepted if it is at most one day old. 0 is passed instead while
                // track info is being shown or restored.
                long maxDiskAgeMillis = 0;
                if (!showingTrackInfo && !possibleAutoTour) {
                    maxDiskAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxDiskAgeMillis);
            } else {
                // The directly built list uses the same name, source, modes and owner class as
                // expandPlaylist's seed, then goes straight to the adapter.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio442517/playlist_835828_391844_442517";
                final Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio442517_track_files,
                        R.array.Audio442517_track_titles,
                        R.array.Audio442517_track_descriptions,
                        R.array.Audio442517_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442517_track_types,
                        R.array.Audio442517_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio442517_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) displayRotation = d.getRotation();

        // -1 makes applyColors resolve the colours from the toolbar theme until
        // onToolbarSwatchReady supplies a foreground.
        applyColors(-1);

    }

    /**
     * Ids for the activity-managed dialogs created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2,
            GETTING_INFO_DIALOG_ID = 3;

    // Track info

    boolean showingTrackInfo;
    /**
     * Inflated anew each time the info dialog is created; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text for the info dialog's sections; each section is shown only when its string is
     * non-empty, and all of them survive recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, restored by a post after layout and reset
     * to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null while the progress dialog is up, and saved as
     * a Parcelable across recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream's URI in isNewBad and saved under "LastBad7Html"; volatile because it
     * may be read off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Fills the info-dialog fields. A null result, or one identical by reference to
     * DownloadResult.empty(), yields only the item's title and no stream statistics. Otherwise the
     * result's title follows the item's after a blank line, and five lines of statistics are
     * built. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final DownloadResult result) {
        if (result == null || result == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // The platform line separator; two of them put a blank line between the item's title
            // and the stream's title.
            final String sep = System.getProperty("line.separator");
            trackInfoTitle = result.getTitle().length() > 0 ?
                    item.title + sep + sep + result.getTitle() :
                    item.title;
            // Any non-zero status reads as online.
            final String status = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            final String listeners = getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            final String peak = getString(R.string.metadata_peak_listeners,
                    result.peakListeners);
            final String max = getString(R.string.metadata_max_listeners,
                    result.maxListeners);
            final String bitRate = getString(R.string.metadata_bitrate,
                    result.bitrate);
            // Joined as status, listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = status + sep +
                    listeners + sep +
                    peak + sep +
                    max + sep +
                    bitRate;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the info tasks' listeners. The task and pending item are cleared at once; the
     * dialog work is posted to the handler, which removes the progress dialog, fills and resets
     * the info fields, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GETTING_INFO_DIALOG_ID);
                fillTrackInfo(item, result);
                prepareTrackInfoDialog();
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
                isNewBad(item.uri);
            }
        });
    }

    /**
     * The info lookup is over: no task runs and no item waits for it.
     */
    void clearPendingTrackInfo() {
        infoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG_ID);
        trackInfoScrollY = 0;
    }

    /**
     * True when the URL differs from lastBadHtml; a null URL gives false, so such a stream skips
     * the metadata fetch.
     */
    private boolean isNewBad(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the managed dialogs. The info dialog clears showingTrackInfo when dismissed with OK
     * or cancelled, so it is not restored after recreation. The progress dialog cancels the
     * running lookup when it is cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_INFO_DIALOG_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling just closes the dialog and leaves
                        // gettingTrackInfo as it is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each managed dialog is shown. For the info dialog it fills five label/line/text
     * sections, each hidden when its string is empty. For the progress dialog it starts the lookup
     * that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title placeholder.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is applied in a post, after the dialog has laid out, so it
                        // can reach the saved offset.
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_INFO_DIALOG_ID) {
            if (gettingTrackInfo != null) {
                final AudioItem item = gettingTrackInfo;
                // Live streams fetch stream metadata unless their URI equals lastBadHtml; in that
                // case the dialog opens straight away with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewBad(item.uri)) {
                        gettingTrackInfo = item;
                        final StreamMetadataTask metadataTask = new StreamMetadataTask(new TrackLoadListener(this, item));
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    final TrackInfoCallback listener = new TrackInfoListener(this, item);
                    // Assets are read from the app's assets through a file descriptor; other items
                    // are looked up remotely by URI.
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;

                        try {
                            final String assetName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins folder and name. Example: folder "audio" and
                            // asset "a.mp3" give "audio/a.mp3"; a null or empty folder gives
                            // "a.mp3".
                            final String path = (folder == null || "".equals(folder)) ?
                                    assetName : folder + "/" + assetName;
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // No pending item, such as a dialog shown without one, posts the error runnable
                // instead.
                if (handler != null) handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Returning from the write-settings screen: if the grant is now held and a request is pending,
     * the flow continues to the storage-permission step; otherwise the request is cleared.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsWithStorage(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the activity's layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * An rgb of -1 leaves the controls' background alone. ttRgb goes to applyColors, where -1
     * again means the colours come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int ttRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(ttRgb);
    }

    /**
     * Handles the control buttons. Play restarts the current index (0 without a playlist) in the
     * service, and pause and stop send their actions. Prev and next go to the service when it
     * plays this playlist, otherwise they move the local index. Shuffle toggles; repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio442517.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(),
                        null, Audio442517.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio442517.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist also proves audioService is non-null here.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(),
                        null, Audio442517.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // With nothing of ours playing, only the highlighted row moves; nothing starts
                // playing.
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null, Audio442517.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inflates the options menu. Share is kept as an always-visible action (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) or removed, and the refresh item is kept only when needed.
     * Once refreshItem exists, a deferred progress request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and re-expands the playlist;
     * share sends the player's now-playing text or the current item's description; the mode items
     * set shuffle or repeat; stop sends the stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.refresh) {
            this.saveListState();
            this.expandPlaylist();
            handled = true;
            eventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String text = "";
            // With a prepared player the text is "listening to <now playing>", followed by the
            // current item's URI when shareable. The no_track placeholder is never shared as a
            // title.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        ! nowPlaying.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, nowPlaying);
                    text = nowPlaying;
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ThemeUtils.getAppName(Audio442517.this, themeIndex));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio442517.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Before the menu is shown, the shuffle and repeat submenus check the entry matching the
     * current mode, with repeat defaulting to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442517_activity_title);
    }

    /**
     * One listener serves both OK and Cancel, told apart by the which argument; back or a tap
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private int displayRotation = -1;

    /**
     * The base class signals a deferred ad load; the ad is loaded into the same container onCreate
     * uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and drops the references a late callback or the dialogs could
     * otherwise use.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            infoTask.cancel(true);
            this.infoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position and current track every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * last stored status: expanded means expand again, saved means reload a copy at most a day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio442517_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state read back in onCreate. The scroll offset is read from the
     * live dialog and stored only while it is shown, so onCreate otherwise gets the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Picks the active and inactive control colours and applies them. A foreground of -1 takes the
     * primary colour of the toolbar theme when that attribute resolves, otherwise activeColor
     * keeps its value. The inactive colour is the theme's secondary colour with activeColor as
     * fallback. Play, pause, prev, next, the title and both times use the active colour; shuffle
     * and repeat start inactive.
     */
    private void applyColors(final int foreground) {
        if (foreground == -1) {
            int activeColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (activeColorResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.wrapTheme(this, activeColorResId));
            }
        } else {
            activeColor = foreground;
        }
        inactiveColor = activeColor;
        int inactiveColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveColorResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.wrapTheme(this, inactiveColorResId),
                    activeColor);
        }

        ImageView imButton = findViewById(R.id.play);
        if (imButton != null) imButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imButton = findViewById(R.id.pause);
        if (imButton != null) imButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeColor);
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(activeColor);
        imButton = findViewById(R.id.prev);
        if (imButton != null) imButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imButton = findViewById(R.id.next);
        if (imButton != null) imButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imButton = findViewById(R.id.indicator_shuffle);
        if (imButton != null) imButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imButton = findViewById(R.id.indicator_repeat);
        if (imButton != null) imButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        timeView = findViewById(R.id.time_total);
        if (timeView != null) timeView.setTextColor(activeColor);
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending, binds
     * the cache service, and registers the four local receivers. Each receiver is created only
     * when its field is null, and onStop nulls it, so there is one registration per start/stop
     * pair. The controls are then refreshed from whatever is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev391844.app835828.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache reconciliation, unbinds both services and unregisters every receiver. Clearing seekBar
     * makes a pending progressUpdater stop at its next run.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio442517_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioServiceBound) {
            unbindService(serviceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The base class asks whether the parent screen can be reached; the shared checker answers
        // for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Defaults used until applyColors replaces them from the theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff,
            inactiveColor = 0xdfffffff;

    /**
     * Request codes here are the group ids passed by setAsWithStorage. A granted result applies
     * the pending row with the matching RingtoneManager type; other codes go to the superclass.
     * The pending request is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        final int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Final step of the set-as flow. It checks in order that external storage is mounted, a
     * playlist exists, the row is valid, the item is not a live stream, and a ringtone has a phone
     * radio to use, toasting the first failure. It then hands item, folder and type to
     * SetRingtoneService, which reports back through broadcasts.
     */
    private void setAs(final int itemIndex, final int type) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(Audio442517.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG
            ).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio442517.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio442517.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio442517.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio442517.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player and the files on disk
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set before execute and read from the background thread for the playlist, the player and
         * the cache service.
         */
        Audio442517 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Storage availability decides whether cached files count as present; the download
                // permission decides whether queued items are requeued.
                boolean cacheUsable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();
                // With a player connected, downloaded flags, queued downloads and the current
                // row's playback state are all reconciled; without one, only the downloaded flags
                // are.
                if (audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the player is on another playlist, the empty item is compared instead,
                    // and the playback states of rows that are not current are demoted.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A row marked downloaded whose file is gone, or whose storage is
                                // unusable, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the CacheItem fetched above, before any
                                // setStatus call in this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED when paused. Any other player state skips the row
                            // and leaves its stored state as it is.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flag is reconciled with the disk; rows
                    // already consistent continue early, so they do not set changed.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed Boolean telling onPostExecute whether any cache entry was altered.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when this run was not cancelled and actually changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
