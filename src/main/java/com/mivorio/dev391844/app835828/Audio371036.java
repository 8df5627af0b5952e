/*
 * Runs one playlist screen: the list is shown in a RecyclerView, and the bound AudioService is
 * steered by intents while its state is copied into the seek bar, title, play and pause buttons
 * and mode icons. onStart binds the player and cache services and registers four local receivers,
 * and onStop undoes all of it, so every broadcast-driven update happens only between those two
 * calls. Playlist data flows from resources or manager broadcasts into this.playlist, then through
 * mergeWithServicePlaylist into the service and through TrackSyncTask into per-track cache states.
 * Auto-play, permission requests and the track-info dialog each keep pending fields that later
 * callbacks read once and clear.
 */
package com.mivorio.dev391844.app835828;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * Screen for one fixed playlist. It lists the tracks, drives the shared AudioService by sending it
 * start-service intents, and mirrors the service's state in the controls. The playlist is built
 * straight from resource arrays. When Playlist.isExpandable says so, it comes from
 * Audio371036_PlaylistManager through broadcasts instead.
 */
public class Audio371036 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * One checker is created in the static block and shared by every instance; isParentReachable
     * asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private static boolean enabled;
    /**
     * Phase of the blink: the Blinker runnable applies VISIBLE when this is true and INVISIBLE
     * when false, then flips it, so two ticks make one full on-off cycle.
     */
    private boolean blinkOn;
    private ServiceConnection cacheConnection;
    /**
     * Set from bindService's return in onStart and again when the connection arrives, and cleared
     * in onStop or on disconnection, so onStart binds the cache only when no binding is held.
     */
    private boolean cacheBound;
    /**
     * Non-null only between the cache connection and onStop or disconnection. Every cache action
     * checks it and falls back to an intent to AudioCacheService, or does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Restored from and saved to the instance state under LastBad7Html. isNewHtml treats a URI
     * equal to it as not new, so no stream metadata fetch is started for that URI.
     */
    volatile String lastBadHtml;
    /**
     * Set from the binder when the connection arrives and nulled only in onDestroy, so between
     * onStop and onDestroy it can still hold the service while serviceBound is false.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Vertical offset of the info dialog's scroll view in pixels. prepareTrackInfoDialog resets it
     * to 0, onSaveInstanceState reads it from the view while the dialog shows, and onPrepareDialog
     * scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Set first thing in onCreate. onStart registers and onStop unregisters all four receivers
     * through it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created in the constructor, which runs on the main thread for an activity, so runnables
     * posted to it from worker-thread callbacks run on the main thread.
     */
    private final Handler uiHandler;
    /**
     * The info fetch in progress. onPrepareDialog(3) sets it, and showTrackInfo,
     * clearPendingTrackInfo, cancelling dialog 3 and onDestroy clear it; only a non-null task is
     * cancelled.
     */
    TrackInfoTask metadataTask;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers only the null
     * ones, and onStop unregisters and nulls every non-null one, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView totalTimeText;
    /**
     * At most one sync pass is current: syncCacheStates cancels the previous task before starting
     * another, and onStop cancels and drops it.
     */
    private TrackSyncTask syncTask;
    private int lastRotation;
    /**
     * The title and the other five texts below feed the sections of the info dialog. They are kept
     * in the instance state, so a recreated dialog shows the same text without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TextView titleText;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo, so after recreation
     * onPrepareDialog(3) can read it again and start the fetch anew.
     */
    AudioItem pendingItem;
    private SeekBar seekBar;
    /**
     * The last text passed to setTitleText, kept even without a title view. Several places compare
     * it with no_track to decide whether service text may replace what is shown.
     */
    private String statusText;
    /**
     * -1 until onCreate replaces it with ThemeUtils.getAppNameResId; both share paths pass it to
     * ThemeUtils.getAppName to build the fallback share text.
     */
    int accentColor;
    private int toolbarColor;
    /**
     * Decides where the list comes from. When true, the playlist manager loads or expands it,
     * onStop saves it and onRestart reloads it; the value survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the playlist and the service exist; refreshList and the
     * player connection consume it, and onCreate resets it on every create.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    /**
     * Assigned in onCreate and used without null checks by several methods that call getAdapter,
     * so those methods rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the menu was built with the refresh action; startRefresh expands and
     * stopRefresh collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before the menu existed. onCreateOptionsMenu replays it,
     * stopRefresh clears it, and it survives recreation as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable lists and
     * restored after recreation, so the item doesn't appear for a resource-built list.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It decides whether
     * onPrepareDialog fills dialog 2, whether the scroll offset is saved, and which age limit
     * onCreate passes.
     */
    boolean showingTrackInfo;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private ImageButton playButton;
    private Playlist playlist;
    /**
     * The context group (1, 2 or 3) and the track waiting for WRITE_SETTINGS or storage
     * permission. -1 means nothing is waiting, and every success, refusal or cancel sets both back
     * to -1.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    /**
     * A start value only; onStart replaces it from PodcastPreferences on every start.
     */
    private PlayerType playerType;
    /**
     * Created once by showToast and then reused, so a new message replaces the one on screen.
     */
    private Toast toast;
    /**
     * primaryColor tints the play, pause, skip and time controls and any active mode icon.
     * secondaryColor tints inactive mode icons and defaults to primary when no toolbar theme
     * exists.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * True only between the player connection and onStop or disconnection. playTrack checks it to
     * decide between updating the controls and binding first.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called and reset in onStop's unbind, so onStart doesn't bind a
     * second time while a connection is still on its way.
     */
    private boolean bindRequested;
    /**
     * The four flags below gate the ringtone, notification, alarm and share actions.
     * onCreateItemContextMenu adds each item only while its flag is true, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When true, onCreateOptionsMenu shows share as an action with its icon; when false it removes
     * the share item from the menu.
     */
    private boolean shareMenuVisible;
    private Blinker blinker;
    private Runnable seekBarUpdater;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * at most once, by refreshList or by the player connection, whichever finds both playlist and
     * service first.
     */
    private int autoPlayTrack;
    /**
     * One connection is used for every bind to the player, from onStart and from playTrack, and
     * onStop unbinds that same one.
     */
    private ServiceConnection playerConnection;

    static {
        // Runs once when the class is loaded, so every instance shares these values.
        Audio371036.enabled = true;
        Audio371036.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Only defaults and callbacks are set here. No view or service exists yet, so every callback
     * created below null-checks what it touches.
     */
    public Audio371036() {
        // -1 means no accent yet; onCreate fills it in before any share text can use it.
        this.accentColor = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        // STREAM is only the value before the first onStart, which reads the stored player type.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // 0xDFFFFFFF until the toolbar colours are known
        this.primaryColor = -536870913;
        // Both colors start equal, so the mode icons look the same in every state until
        // applyColorTheme runs in onCreate.
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkOn = false;
        this.uiHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Connection callbacks arrive on the main thread after bindService, so they may touch
        // views and the adapter directly.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder only carries a reference to the service. The service may come back
                // null, which every check below allows for.
                Audio371036.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                // serviceBound is set before anything below can call playTrack, so an auto-play
                // started from here sends its intent without binding a second time.
                Audio371036.this.serviceBound = true;
                // The controls are brought up to date from the service's state before the playlist
                // is compared, so a service on another list resets them to no track.
                Audio371036.this.updatePlaybackUi();
                // Receivers are unregistered while the screen is stopped, so a Paused broadcast
                // sent meanwhile is lost. The blink is restarted here from the service's actual
                // state.
                if (Audio371036.this.audioService != null && Audio371036.this.isCurrentPlaylistPlaying() && Audio371036.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio371036.this.startBlink();
                }
                // Without a playlist, as while an expandable list is still loading, only the icons
                // are updated. The PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers pass the list to
                // the service later.
                if (Audio371036.this.playlist != null && Audio371036.this.audioService != null) {
                    final Playlist servicePlaylist = Audio371036.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds this same playlist, the screen adopts the
                        // service's instance, so the list and the service share one current index
                        // and order. A different, non-empty service playlist is left alone.
                        if (Audio371036.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio371036.this.playlist = servicePlaylist;
                            // startPosition 0 and auto-resume off are set on the adopted list too,
                            // the same values every play from this screen uses.
                            Audio371036.this.audioService.startPosition = 0;
                            Audio371036.this.audioService.setAutoResume(false);
                            // The adapter is pointed at the service's instance, so the rows
                            // highlight the index the service advances.
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio371036.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // A service with no tracks takes this screen's playlist. Resume is turned
                        // off so the next play starts at 0.
                        Audio371036.this.audioService.setPlaylist(Audio371036.this.playlist);
                        Audio371036.this.audioService.startPosition = 0;
                        Audio371036.this.audioService.setAutoResume(false);
                    }
                    // Auto-play waits for both the service and the playlist. An explicit track
                    // from the launching intent wins over autoPlayPending. Both are cleared so the
                    // request is carried out only once.
                    if (Audio371036.this.autoPlayTrack >= 0) {
                        // As when the list arrives later, a requested track never interrupts playback.
                        if (Audio371036.this.audioService.isStopped() || (Audio371036.this.audioService.isPaused() && !Audio371036.this.playlist.isSamePlaylist(Audio371036.this.audioService.getPlaylist()))) {
                            Audio371036.this.playTrack(Audio371036.this.autoPlayTrack);
                        }
                        // autoPlayPending is cleared together with autoPlayTrack, so a later
                        // refreshList can't start a second auto-play.
                        Audio371036.this.autoPlayTrack = -1;
                        Audio371036.this.autoPlayPending = false;
                    }
                    else if (Audio371036.this.autoPlayPending) {
                        Audio371036.this.playTrack(0);
                        Audio371036.this.autoPlayPending = false;
                    }
                }
                // Runs even without a playlist, because both modes come from preferences first and
                // not from the service.
                Audio371036.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag drops; audioService keeps its reference until onDestroy or the
                // next connection replaces it.
                Audio371036.this.serviceBound = false;
            }
        };
        // The cache connection is separate from the player connection, and its flag and reference
        // are managed on their own.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio371036.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio371036.this.cacheBound = true;
                // The shared cache file is selected first, so the entries merged from this
                // screen's own cache file go into it.
                Audio371036.this.cacheService.setCurrentFile("audio_cache.dat");
                // The screen's own cache file name is built from the class name, so each playlist
                // screen folds its own entries into the shared file.
                Audio371036.this.cacheService.mergeAndDelete("Audio371036_cache.dat");
                // TrackSyncTask does nothing without a cache service, so the rows' cache states
                // are first brought up to date here.
                Audio371036.this.syncCacheStates();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // With the reference gone, download and delete fall back to intents to
                // AudioCacheService, and cancel and reset position do nothing.
                Audio371036.this.cacheBound = false;
                Audio371036.this.cacheService = null;
            }
        };
        // Toggles the elapsed time between VISIBLE and INVISIBLE. INVISIBLE keeps the
        // view's space, so the controls don't shift while blinking.
        this.blinker = new Blinker(new Runnable() {
            // Runs on each Blinker tick.
            @Override
            public final void run() {
                // When the time view hasn't been looked up yet, the phase isn't advanced either,
                // so the next visible tick still starts from the same phase.
                if (Audio371036.this.currentTimeText != null) {
                    Audio371036.this.currentTimeText.setVisibility(Audio371036.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio371036.this.blinkOn = !Audio371036.this.blinkOn;
                }
            }
        });
        // Re-posts itself every second only while the service is playing, so it ends on its own
        // once playback stops. A position of -1 means the service has none, and the text then
        // shows 0:00.
        this.seekBarUpdater = new Runnable() {
            @Override
            public final void run() {
                // onStop nulls seekBar, so after the screen stops the next run does nothing and
                // doesn't re-post, which ends the loop.
                if (Audio371036.this.audioService != null && Audio371036.this.seekBar != null) {
                    // The position and the duration set as the bar's max in updatePlaybackUi come
                    // from the same service, so progress and max are on one scale.
                    final int position = Audio371036.this.audioService.getCurrentPosition();
                    String s;
                    if (position != -1) {
                        Audio371036.this.seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    }
                    else {
                        Audio371036.this.seekBar.setProgress(position);
                        s = "0:00";
                    }
                    Audio371036.this.setCurrentTimeText(s);
                    // The delayed run is posted through the seek bar view, so it runs on the main
                    // thread.
                    if (Audio371036.this.audioService.isPlaying()) {
                        Audio371036.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A shareable URI is appended after a space. An item without a title
     * gives its URI alone, and a null item gives an empty string. The result is always wrapped in
     * listening_to.
     */
    private String describeTrack(final AudioItem audioItem) {
        // An empty string is the starting value for a null item and for an item with neither title
        // nor URI.
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // A null or empty title falls to the URI-only branch below.
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of artist, album or year is non-empty,
                // so a bare title never gets "()".
                if (hasArtist || hasAlbum || hasYear) {
                    // Each later part is joined with ", ". Example: title "Song", album "B", year
                    // "1999" and no artist gives "Song (B, 1999)"; year alone gives "Song (1999)".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    }
                    else if (hasYear) {
                        details = new StringBuilder().append(details).append(year).toString();
                    }
                    title = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    // The title is never empty here, because the branch requires a non-empty
                    // title, so a single space always separates it from the URI.
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    s = title;
                }
            }
            else {
                // In this branch the URI is used without the hasShareableUri check applied to
                // titled items.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    /**
     * The age limit goes to the manager with the LOAD intent. onCreate passes one day (86,400,000
     * ms) normally and 0 while the track-info dialog is being restored.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager is addressed by action and class. Passing the activity as context ties
        // nothing to it, because startService returns at once.
        final Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.action.LOAD", (Uri) null, this, Audio371036_PlaylistManager.class);
        // The same file name is used by expandPlaylist, savePlaylist and the download-and-play
        // LOAD intent, so all of them work on one saved playlist.
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio371036_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The outcome comes back only as manager broadcasts, which PlaylistManagerReceiver handles
        // while the screen is started.
        this.startService(intent);
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install, so there is nothing to ask for.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, which is why it is called only behind
        // the version check.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending type and track first, because the rationale dialog, the permission result
     * and onActivityResult all read them later. The type 1, 2 or 3 doubles as the permission
     * request code, so onRequestPermissionsResult can map the answer back.
     */
    private void saveWithStoragePermission(final int pendingPermissionType, final int pendingPermissionTrack) {
        // Both values are stored before any branch, because every branch below either uses or
        // clears them.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        // A non-zero result means WRITE_EXTERNAL_STORAGE is not granted. In that case nothing is
        // saved yet, and the pending values wait for the user's answer.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog is shown only when the system reports that the user declined
            // before; its OK leads to the same request made in the other branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 is the positive button and -2 the negative one. Only the positive
                        // choice keeps the pending values for the request that follows; any other
                        // outcome clears them.
                        switch (which) {
                            case -2: {
                                Audio371036.this.pendingPermissionType = -1;
                                Audio371036.this.pendingPermissionTrack = -1;
                                break;
                            }
                            case -1: {
                                // The stored type, 1, 2 or 3, is the request code, so
                                // onRequestPermissionsResult can tell the three sound kinds apart.
                                ActivityCompat.requestPermissions(Audio371036.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio371036.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio371036.this.pendingPermissionType = -1;
                                Audio371036.this.pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio371036.this.pendingPermissionType = -1;
                        Audio371036.this.pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the system request is made directly.
                // onRequestPermissionsResult clears the pending values when it answers.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            }
            // Returns with the pending values still set, because the user's answer arrives later
            // in onRequestPermissionsResult.
            return;
        }
        // Context group 3 is the alarm item, and it maps to sound type 4, which getSoundTypeLabel
        // calls the alarm sound. Groups 1 and 2 keep their numbers.
        switch (pendingPermissionType) {
            case 1: {
                this.setAsSound(pendingPermissionTrack, 1);
                break;
            }
            case 2: {
                this.setAsSound(pendingPermissionTrack, 2);
                break;
            }
            case 3: {
                this.setAsSound(pendingPermissionTrack, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Cleared after a direct save, so a late permission result or settings return can't save
        // the same track again.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * From API 23, WRITE_SETTINGS can't be granted through a permission dialog. The user is sent
     * to the system screen for this package. The answer arrives in onActivityResult with request
     * code 50, which checks again and goes on to the storage step.
     */
    private void requestWriteSettingsAndSave(final int pendingPermissionType, final int pendingPermissionTrack) {
        // The values are stored before the dialog opens, because onActivityResult reads them when
        // the settings screen returns.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        // Same button rule as the storage rationale: only OK keeps the pending type and track.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio371036.this.pendingPermissionType = -1;
                        Audio371036.this.pendingPermissionTrack = -1;
                        break;
                    }
                    case -1: {
                        // The system screen for the permission to change system settings, narrowed
                        // to this package by the package: data URI.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
                        Audio371036.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio371036.this.pendingPermissionType = -1;
                        Audio371036.this.pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio371036.this.pendingPermissionType = -1;
                Audio371036.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The one listener is passed with both the OK and the Cancel labels, so each caller's listener
     * tells the choice apart by its which argument.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Back press and touches outside the dialog cancel it without reaching the click listener,
        // which is why a separate cancel listener is passed.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Clears metadataTask and pendingItem first, so cancelling dialog 3 or recreating the screen
     * doesn't start the fetch again. The dialog work is posted to uiHandler, so it runs on the
     * main thread whichever thread the listener calls from.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult metadataResult) {
        // Both are cleared before the posted work, so a recreation between now and the post
        // doesn't fetch again.
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never overlap.
                    Audio371036.this.removeDialog(3);
                    // Stays empty for a null or empty result, which hides the stream section in
                    // onPrepareDialog.
                    String trackInfoShoutcast = "";
                    // A null or empty result shows only the item's own title and no stream
                    // section.
                    if (metadataResult != null && metadataResult != DownloadResult.empty()) {
                        // The platform line separator is used both between the item title and the
                        // stream title and between the stream figures.
                        final String lineSeparator = System.getProperty("line.separator");
                        if (metadataResult.getTitle().length() > 0) {
                            // A stream title goes below the item title after one blank line, for
                            // example "Radio", an empty line, then "Artist - Song".
                            Audio371036.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadataResult.getTitle();
                        }
                        else {
                            Audio371036.this.trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 counts as offline and anything else as online. Each figure
                        // gets its own line.
                        trackInfoShoutcast = Audio371036.this.getString((metadataResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Audio371036.this.getString(R.string.metadata_current_listeners, metadataResult.currentListeners, metadataResult.uniqueListeners) + lineSeparator
                                + Audio371036.this.getString(R.string.metadata_peak_listeners, metadataResult.peakListeners) + lineSeparator
                                + Audio371036.this.getString(R.string.metadata_max_listeners, metadataResult.maxListeners) + lineSeparator
                                + Audio371036.this.getString(R.string.metadata_bitrate, metadataResult.bitrate);
                    }
                    else {
                        Audio371036.this.trackInfoTitle = audioItem.title;
                    }
                    // Stored in a field, so onSaveInstanceState keeps it across recreation.
                    Audio371036.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Only the title, the stream section and the description come from this path.
                    // Artist, album and year are blanked, so their sections are hidden in
                    // onPrepareDialog.
                    Audio371036.this.trackInfoArtist = "";
                    Audio371036.this.trackInfoAlbum = "";
                    Audio371036.this.trackInfoYear = "";
                    // May be null; onPrepareDialog hides the description section for null or empty
                    // text.
                    Audio371036.this.trackInfoDescription = audioItem.description;
                    // A new info dialog always opens scrolled to the top. Only recreation restores
                    // an earlier offset.
                    Audio371036.this.prepareTrackInfoDialog();
                    // Set before showDialog, because onPrepareDialog fills dialog 2 only while
                    // this flag is true.
                    Audio371036.this.showingTrackInfo = true;
                    // showDialog builds dialog 2 the first time and calls onPrepareDialog on each
                    // showing, where the sections are filled from the fields set above.
                    Audio371036.this.showDialog(2);
                    Audio371036.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The info lookup is over: no task runs and no item waits for it.
     */
    void clearPendingTrackInfo() {
        // Called by the fetch callbacks when they end without showing info, so a later dialog 3
        // starts from a clean state.
        this.metadataTask = null;
        this.pendingItem = null;
    }

    /**
     * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        // removeDialog drops the managed dialog, so the next showDialog(2) calls onCreateDialog
        // again and inflates a fresh trackInfoView.
        this.removeDialog(2);
        this.trackInfoScrollY = 0;
    }

    /**
     * One Toast is reused, so quick mode changes replace the text on screen instead of queueing
     * several toasts. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text; later calls only change its text before showing it
                // again.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The manager's current playlist is set from the builder before the EXPAND intent goes out.
     * The intent itself carries only resource ids, the save file name and the save flag. The
     * refresh indicator starts at once.
     */
    private void expandPlaylist() {
        // Uses the application context, while loadPlaylist and savePlaylist pass the activity
        // itself.
        final Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio371036_PlaylistManager.class);
        // The builder gets a name, source, the stored modes and the owner class, but no tracks;
        // the tracks are named only by the resource ids in the extras.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same name as the resource-built list in onCreate, so both ways of building the list
        // give it one name.
        playlistBuilder.name = "Audio371036/playlist_835828_391844_371036";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        final Playlist.PlaylistBuilder playlistBuilder2 = playlistBuilder;
        // getShuffleMode and getRepeatMode read preferences first, so the expanded list starts
        // with the modes the user last chose.
        playlistBuilder2.shuffleMode = this.getShuffleMode();
        final Playlist.PlaylistBuilder playlistBuilder3 = playlistBuilder2;
        playlistBuilder3.repeatMode = this.getRepeatMode();
        final Playlist.PlaylistBuilder playlistBuilder4 = playlistBuilder3;
        playlistBuilder4.ownerClassName = this.getClass().getName();
        // Set before the intent is sent, because the manager's current playlist is what the EXPAND
        // request fills in.
        Audio371036_PlaylistManager.setCurrentPlaylist(playlistBuilder4.build());
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371036_track_files);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371036_track_titles);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371036_track_descriptions);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371036_track_types);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio371036_playlist.json");
        // With this flag set, the PLAYLIST_EXPANDED handler doesn't save the list itself.
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The indicator starts before any reply; PLAYLIST_EXPANDED, an ERROR_EXPANDING status or
        // onStop stops it again.
        this.startRefresh();
    }

    /**
     * This is a named preferences file, so the shuffle mode (PLAYLIST_MODE) and repeat mode
     * (REPEAT_MODE) it holds are not tied to this activity. The list position, in contrast, uses
     * getPreferences and stays per-activity.
     */
    private SharedPreferences getPrefs() {
        // The file is opened in private mode, so only this app can read the stored modes.
        return this.getSharedPreferences("com.mivorio.dev391844.app835828.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps its adapter across reloads.
     */
    private void refreshList() {
        // Before onCreate assigns the RecyclerView there is nothing to show, so the call does
        // nothing, including the auto-play handling.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity fills the adapter's first three arguments; it implements both
            // PlaylistAdapter.ItemClickListener and PlaylistAdapter.ContextMenuCreator.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio371036));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Runs after every swap, so a reload returns the list to the position last stored in the
        // per-activity preferences.
        this.restoreListPosition();
        // Auto-play requests stay set until both the playlist and the service exist. They start a
        // track only when the service is stopped, or paused on another playlist. Anything playing,
        // or paused on this playlist, is not interrupted, but the request is still consumed.
        if (this.playlist != null && this.audioService != null) {
            // An explicit track is handled before autoPlayPending, the same precedence the player
            // connection uses.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no request at all there is nothing to consume, and the flag reset below is
                // skipped.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            // Cleared after either branch, so a request is consumed even when playback wasn't
            // started.
            this.autoPlayPending = false;
        }
    }

    private static boolean isStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A color of -1 means none was given, and the toolbar theme's primary color is used. When the
     * theme attribute is missing too, primaryColor keeps its earlier value, which is 0xDFFFFFFF on
     * the first call. Primary tints the play, pause, skip and time controls. Secondary tints the
     * shuffle and repeat indicators, which the mode icons switch to primary when a mode is on.
     */
    private void applyColorTheme(final int color) {
        // -1 comes from onCreate and from a toolbar swatch without a control color.
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else {
            this.primaryColor = color;
        }
        // The secondary color falls back to primary when no toolbar theme is found.
        this.secondaryColor = this.primaryColor;
        // The toolbar theme is resolved again, whichever branch set primaryColor, because the
        // secondary color is taken from it.
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.primaryColor);
        }
        // Each control may be missing from the inflated layout; missing views are skipped, and the
        // rest are still tinted.
        final ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * A null URL is never new, so a live stream without a URI goes straight to empty info.
     */
    private boolean isNewHtml(final String url) {
        // Example: with lastBadHtml "u1", the URI "u1" isn't new and "u2" is.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Returns false whenever the cache service isn't bound, whatever is on disk.
     */
    private boolean isCachedFilePresent(final String fileName) {
        // The file is checked under the path the cache service gives for its name. TrackSyncTask
        // calls this from its worker thread.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs the cache sync again from the start, so the rows show the current cache and player state.
     */
    private void syncCacheStates() {
        // A cancelled task stops at its next per-item isCancelled check, and its onPostExecute
        // skips the redraw, so only the newest pass can refresh the rows.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
        }
        // AsyncTask instances run only once, so each sync needs a new task.
        this.syncTask = new TrackSyncTask();
        this.syncTask.activity = this;
        // No parameters are passed; the task reads the playlist and both services from the
        // activity.
        this.syncTask.execute();
    }

    /**
     * Before the options menu exists there is no refresh item. The request is then kept in
     * progressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void startRefresh() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            // The refresh item's action view stays expanded while a refresh runs, until
            // stopRefresh collapses it.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }
        // False when the item was expanded now, and true when the request must wait for
        // onCreateOptionsMenu.
        this.progressWhenReady = progressWhenReady;
    }

    private void stopRefresh() {
        if (this.refreshMenuItem != null) {
            // Collapses the action view only when the menu exists; the flag is cleared either way.
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Cleared so a later onCreateOptionsMenu doesn't expand the item again.
        this.progressWhenReady = false;
    }

    /**
     * Defaults to position 0, the top, when nothing was saved yet.
     */
    private void restoreListPosition() {
        // getPreferences is this activity's own file, unlike getPrefs, which other screens share.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                // Example: a stored index of 12 scrolls so that row 12 is in view.
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as in an
     * empty list, and that is stored as 0. commit writes synchronously, so the values are on disk
     * by the time onPause returns.
     */
    private void saveListPosition() {
        // Copied to a local, and nothing is stored before the layout manager exists.
        final LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    // The playlist values are written only when a playlist exists; the list index
                    // is written in any case.
                    if (this.playlist != null) {
                        // The state is stored by enum name, so it can be read back with valueOf
                        // only while that constant exists.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // One commit writes the index and playlist values together.
                    edit.commit();
                }
            }
        }
    }

    /**
     * loadRepeatMode returns null only when the preferences can't be opened. Otherwise it defaults
     * to OFF, so the playlist and service fallbacks below are used only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences come first, so a mode changed through the buttons wins over the one stored
        // in the playlist or the service.
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode. The stored mode, defaulting to SEQUENTIAL, normally wins.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Returns the stored mode, or the fallbacks when the preferences can't be opened.
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only switches the tint to primary and keeps the drawable already set. The
            // other branches set the shuffle drawable again with the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK shows the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
            // drawable and differ by tint: secondary for off, primary for all.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIcons() {
        // Both modes come from preferences first, so the icons show the stored choice even before
        // a playlist or service exists.
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * valueOf throws if the stored string isn't the name of a RepeatMode constant. Renaming a
     * constant makes values saved under the old name fail to load.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        // A missing key gives OFF by name, so valueOf is called with a constant name on a first
        // run.
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * valueOf throws for any stored string that isn't a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        // A missing key gives SEQUENTIAL by name.
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Shuffles this screen's list. The service's list is shuffled as well only when it doesn't
     * already share this list's order, so a shared order isn't shuffled twice. The mode is stored,
     * and the toast is shown only for a non-empty message; the menu passes null.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            // Setting the field doesn't reorder the list. Only SHUFFLE calls shuffle, and
            // switching back to SEQUENTIAL keeps whatever order the list has.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // The service's list gets the mode directly as a field, not through a service setter
            // as repeat does.
            servicePlaylist.shuffleMode = shuffleMode;
            // Without a playlist on this screen, the service's list is always shuffled when
            // SHUFFLE is chosen.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The icon follows the chosen mode even when neither list exists.
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE by enum name, the key and form loadShuffleMode reads
                // back.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * The repeat mode goes to the service and to this playlist, then into preferences, so the next
     * getRepeatMode reads it back.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            // Repeat goes through the service's setter, while this screen's list gets the field
            // set directly.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // The icon is updated before the mode is stored, so it changes even when the preferences
        // can't be opened.
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under REPEAT_MODE by enum name, the key loadRepeatMode reads back.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track where possible.
    private void mergeWithServicePlaylist(final Playlist newPlaylist) {
        // Does nothing when the service isn't bound or no list is given. A service without a
        // playlist simply receives the new one at the end.
        if (this.audioService != null && newPlaylist != null) {
            // The service's list is read once here; everything below compares against this
            // snapshot.
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The callers assign the new list to this.playlist before calling, so this
                // compares the service's list with the new one. When the contents are equal, the
                // service's index and order are not examined, and only the new object is handed
                // over below.
                if (servicePlaylist != this.playlist) {
                    // A service that holds a different playlist is left untouched. Returning here
                    // also skips setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Returning here also skips the playerState copy and the startPosition
                        // reset.
                        return;
                    }
                    // Example: the service on index 3, still on the playing item, keeps 3. If the
                    // reload moved that item to index 5, indexOf finds 5 and the new list's
                    // current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while the item at that index is still
                    // the item it is playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by URI alone, so a reloaded list made of new
                    // item objects can still find it. The index is -1 when nothing matches.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // The playing item is asked for again because the index check above may
                        // have failed only because of a null item.
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that wasn't found leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        // A found index is applied only when it is valid for the new list.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // This runs whether or not the contents matched, so the rows show the service's
                // real state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached both when the contents matched and when the service had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            // Playback of the handed-over list starts from position 0, not from any earlier
            // offset.
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The list is set as the manager's current playlist before the SAVE intent is sent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        // The intent goes to the manager by action and carries the file name only.
        final Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.action.SAVE", (Uri) null, this, Audio371036_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio371036_playlist.json");
        // Set just before sending, so the manager writes this screen's current list object.
        Audio371036_PlaylistManager.setCurrentPlaylist(this.playlist);
        // Called from onStop for expandable lists and after each PLAYLIST_LOADED, so the saved
        // file follows the merged list.
        this.startService(intent);
    }

    /**
     * A missing TelephonyManager counts as telephony. Only a phone type of 0 (PHONE_TYPE_NONE)
     * reports a device that can't take calls.
     */
    private boolean hasTelephony() {
        // The "phone" service is looked up by its string name and cast to TelephonyManager.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Takes sound types 1, 2 and 4, not the context-menu groups. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        // The labels go into the error toasts of setAsSound.
        switch (type) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * type is 1, 2 or 4. The checks run in order: storage mounted, playlist present, valid index,
     * not a live stream, and telephony for ringtones only. Each failure shows its own long toast.
     * The actual work is done by SetRingtoneService.
     */
    private void setAsSound(final int track, final int type) {
        // Storage is checked first, so the no-storage toast wins over every other error.
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range track gives a null item, and then only the could-not-get-item
                // toast shows.
                if (this.playlist.isValidIndex(track)) {
                    item = this.playlist.getItem(track);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only ringtones need telephony; notification (2) and alarm (4) sounds
                        // pass on any device.
                        if (this.hasTelephony() || type != 1) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item and the playlist's folder travel as extras, together with
                            // the 1, 2 or 4 type in RINGTONE_TYPE; SetRingtoneService reports back
                            // by broadcast.
                            intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // getSoundTypeLabel is reached only with 1, 2 or 4, because both callers
                        // map context groups to sound types first.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The no-storage toast names the sound kind through getSoundTypeLabel as well.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        // Looked up once and cached; onStop doesn't clear this view.
        if (this.totalTimeText == null) {
            this.totalTimeText = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops it. Controls are live only
     * while the service holds this screen's playlist. Otherwise everything resets to "no track"
     * and the blink stops.
     */
    private void updatePlaybackUi() {
        // A missing seek bar skips the whole update, including the buttons and title.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                // Position, duration and times are read only once the service reports the track as
                // loaded. Before that the bar stays at 0.
                if (this.audioService.isPrepared()) {
                    // The duration becomes the bar's max, so progress values from the service map
                    // onto the track's length.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, when nothing was
                    // shown yet, or when "no track" is shown, so text set by broadcasts isn't
                    // overwritten.
                    if (this.titleText == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        // getNowPlayingText is used only when no other text should be kept.
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    // Example: position 90500 sets progress 90500 and formats the time text from
                    // it; -1 shows 0 and "0:00".
                    final int position = this.audioService.getCurrentPosition();
                    String s;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        s = "0:00";
                    }
                    this.setCurrentTimeText(s);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // The first updater run comes one second later, and it keeps re-posting
                        // itself while the service plays.
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                }
                else {
                    // Until the track is loaded only the bar is reset; the time texts keep their
                    // last values.
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek. Progress set in code also calls this method, with fromUser
                // false. A drag moves the elapsed time even when the service is on another
                // playlist, but it seeks only on this one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser) {
                        // A drag without a service changes neither the position nor the time text.
                        if (fromUser && Audio371036.this.audioService != null) {
                            if (Audio371036.this.isCurrentPlaylistPlaying()) {
                                Audio371036.this.audioService.seekTo(position);
                            }
                            // The time text follows the drag at once, before the next updater run
                            // or position broadcast.
                            Audio371036.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // isPlaying is passed through, and updatePlayPauseVisibility also requires the
                // same playlist, which holds on this branch.
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
            else {
                // A disabled bar ignores drags, so no seek can reach a service that is on another
                // list.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseVisibility(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.stopBlink();
                // The rows are redrawn so none keeps showing a playing or paused state for this
                // list.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only while playing this screen's playlist. Play and pause swap
     * between VISIBLE and GONE, so exactly one of them takes space.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        // Example: playing another list gives playing true but showPause false, so the play button
        // shows.
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            // Cached after the first lookup; onCreate normally caches both buttons already.
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The current index on this list moves even when nothing can play, so the list shows the
     * chosen row. Playback starts only if the adapter has an item at that index and the service is
     * known.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            // The index is set even when nothing plays, so the rows mark the chosen track.
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter, not the playlist, decides whether the index holds an item; without an
        // adapter nothing plays.
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            // Any play from a row switches the service to this screen's list, even when it was
            // playing another.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            // The same two values as at every other play from this screen.
            this.audioService.setAutoResume(false);
            // The action comes from the service itself, so the intent matches the player the
            // service uses.
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            // TRACK_INDEX tells the service which item of the list it was just given to play.
            intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi find it again and
            // write the new track's title.
            this.titleText = null;
            // The first play can come before the connection exists. The same intent is then used
            // to bind, and the UI update follows from onServiceConnected.
            if (!this.serviceBound) {
                // Set before bindService, so onStart doesn't bind again while this connection is
                // on its way.
                this.bindRequested = true;
                // Binding with the play intent means the service is started by startService above
                // and reached through the connection afterwards.
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            // Reached only when already connected; otherwise the connection callback updates the
            // controls.
            this.updatePlaybackUi();
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Uses the list's own comparison, not object identity, so a reloaded copy of the same list
        // still counts.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and contentAdLayout, which
        // onCreate looks up; recycler isn't null-checked there.
        this.setContentView(R.layout.audio_main);
    }

    private void setCurrentTimeText(final String text) {
        // This is also the view the Blinker toggles, and it is cached once and kept across onStop.
        if (this.currentTimeText == null) {
            this.currentTimeText = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // Always gives "audio_event", because the text is a constant.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is kept even when the view is missing, because it is saved across recreation and
     * compared with no_track elsewhere.
     */
    private void setTitleText(final String s) {
        // Set before the view lookup, so the saved StatusText is right even while the layout has
        // no title view.
        this.statusText = s;
        if (this.titleText == null) {
            // Cached until onStop or playTrack drops it; a null cache is also what
            // updatePlaybackUi checks before writing service text.
            this.titleText = this.findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(s);
        }
    }

    private void startBlink() {
        // Starting is separate from the visibility reset in stopBlink, so a start leaves the
        // current phase as it is.
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Visibility is set back to VISIBLE because the blink may stop in its hidden phase.
     */
    private void stopBlink() {
        // The Blinker is stopped only when the time view is known, and only then can its
        // visibility be restored.
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // onStop drops the bar, so it is looked up again when missing.
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        // The time text is reset even when no seek bar exists.
        this.setCurrentTimeText("0:00");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio371036_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        // A tap plays the row and switches the service to this list, whichever list it held
        // before.
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each context item carries the track position as its item id and the action as its group id.
     * onContextItemSelected reads both back. Track info is offered only when the item exists, and
     * ringtone only on telephony devices.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // No menu is built for an invalid position, so every group handler below can expect a
        // valid index from this menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info needs the item, so the group 6 entry is skipped when the index gives
                // none.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Any row can be played; the row the service is on can also be resumed or paused, and
            // stopped.
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            // audioService isn't null here, because isCurrentPlaylistPlaying already checked it.
            if (this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(position) && !this.audioService.isStopped()) {
                // The resume and pause entries exclude each other, and stop is added in both
                // cases.
                if (this.audioService.isPaused()) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                else {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // A remote file can be downloaded into the cache (and played when it is there), its
            // download cancelled, or its cached file deleted, by its cache state.
            if (item != null && item.isCacheable()) {
                // Without a bound cache service the cache state comes from CacheItem.empty().
                final CacheItem cacheItem = this.cacheService != null ? this.cacheService.getItem(item.uri) : CacheItem.empty();
                // The downloaded flag is checked before the download state, so a downloaded item
                // offers only delete.
                if (cacheItem.downloaded) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Live streams don't get the reset position entry.
            if (item != null && !item.type.isLiveStream()) {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
            // Groups 1 to 3 also serve as permission request codes later, so their numbers must
            // match saveWithStoragePermission and onRequestPermissionsResult.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Share is the last entry, and it needs no permission.
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return Audio371036.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes from requestWriteSettingsAndSave. The save continues only when the
     * permission is now granted and both pending values are still set. Otherwise they are cleared.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both values are still set only if the dialog's OK stored them and nothing
                // cleared them while the settings screen was open.
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.saveWithStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else {
                // Refusing the setting drops the pending save for good; the user must pick the
                // menu item again.
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        // The base class receives every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        // All the buttons wired in onCreate share this one handler, which tells them apart by view
        // id.
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The service is given this screen's playlist before PLAY, so the play button
                // always plays this list. It starts at the list's current index, or at 0 without a
                // list.
                this.audioService.setPlaylist(this.playlist);
                // The play button starts from position 0 but doesn't switch auto-resume off,
                // unlike playTrack.
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                // The index is the list's current index as it stands, so the track last chosen by
                // a row or by previous and next plays.
                intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                // PLAYER_TYPE 0 is the same value onStart binds with and the download-and-play
                // intent carries.
                intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                // Pause and stop go to the service whichever playlist it holds.
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is on another playlist or none, previous and next only move this
            // list's current index and redraw the rows. No playback starts.
            if (this.isCurrentPlaylistPlaying()) {
                // audioService isn't null here, because isCurrentPlaylistPlaying checked it.
                this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                // The list moves its own index, and the rows are redrawn so the marked row
                // follows.
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service skips only when it holds this list.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // The current mode is read through getRepeatMode, so the cycle starts from the stored
            // mode.
            switch (repeatMode) {
                case OFF: {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu.
        final int itemId = menuItem.getItemId();
        // An item id of -1 never comes from the track context menu, which uses the position as the
        // id.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id selects the action; groups unknown here go to the base class.
        final int groupId = menuItem.getGroupId();
        // Group 6 only records the item and opens dialog 3. onPrepareDialog starts the fetch.
        if (groupId == 6) {
            // The info dialog needs a playlist and an item; without them the selection is still
            // consumed.
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need WRITE_SETTINGS and then the storage permission. Each step
            // stores the group and track as pending.
            case 1: {
                // The allowed flags are checked again here, not only when the menu is built.
                if (this.ringtoneAllowed) {
                    // Before API 23 canWriteSettings is true, so these go straight to the storage
                    // step.
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsAndSave(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsAndSave(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsAndSave(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    // Stays null on every error path, so no chooser or send runs after an error
                    // toast.
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String describeTrack = this.describeTrack(item);
                            final String shareText = describeTrack.length() == 0 ? this.getString(R.string.listening_to, ThemeUtils.getAppName(this, this.accentColor)) : describeTrack;
                            // The text is sent as ACTION_SEND with text/plain and no chooser
                            // around it.
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download, then play. Only remote items that aren't live streams qualify. The PLAY
            // intent is wrapped in a PendingIntent that the cache service receives with the
            // download request.
            case 11: {
                // Every failed check breaks out, and the selection still counts as handled.
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                    break;
                }
                // Every PendingIntent gets its own code from RequestCodes.next(). PendingIntents
                // that differ only in extras would otherwise match and replace one another.
                final int requestCode = RequestCodes.next();
                final Playlist currentPlaylist = this.playlist;
                final String title = item.title;
                // The PLAY intent is built from fixed names and AudioService.class rather than
                // from audioService, so it can be built while the service isn't bound.
                final Intent playIntent = new Intent("com.mivorio.dev391844.app835828.audio.action.PLAY", (Uri) null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    // The intent carries the playlist id, the manager's action prefix and a LOAD
                    // PendingIntent for the saved playlist, so it names this list without needing
                    // this screen.
                    playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX", Audio371036_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TITLE", title);
                }
                final Intent loadIntent = Audio371036_PlaylistManager.createLoadIntent(this, "Audio371036_playlist.json");
                // The LOAD intent uses Audio371036_playlist.json, the file every manager request
                // from this screen names.
                playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent stops the request before any download starts.
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // With the cache service bound, it is called directly. Otherwise a DOWNLOAD intent
                // carries the same auto-play PendingIntent.
                if (this.cacheService != null) {
                    // Both paths pass the same URI and PendingIntent, so auto-play behaves the
                    // same with and without the binding.
                    this.cacheService.download(item.uri, false, true, service);
                }
                else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT", service);
                    this.startService(downloadIntent);
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Queues a download without auto-play, for remote items that aren't live streams only.
            case 12: {
                // Without a playlist nothing is queued; the item checks match those of download
                // and play.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                        else {
                            this.cacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Resume is handled like play: playTrack hands this list to the service and sends PLAY
            // for the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service holds, so other rows never pause what is playing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    // The same startPosition and auto-resume values are set before pausing and
                    // stopping.
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restarts the chosen track from 0. For the playing item it also seeks the player. For
            // any other item only the stored progress is reset, which needs the cache service. The
            // rows are redrawn only if something changed.
            case 18: {
                // Nothing is reset without the service, even when the cache service could reset
                // the stored progress.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            // The stored progress of the playing item is reset too, so a later
                            // play doesn't resume from the old position.
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting works with or without the bound cache service; without it a DELETE intent
            // carries the URI.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                        else {
                            this.cacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group returns true, including those whose checks failed.
        return true;
    }

    /**
     * The player controls are inflated from the stub before any button is looked up, because the
     * buttons live in that layout.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Obtained before anything can register with it in onStart.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio371036_activity_title);
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID (-1), the inflated root keeps the id from its own layout file instead of
            // taking one from the stub.
            viewStub.setInflatedId(-1);
            // When inflation yields nothing, the stub is hidden and the button lookups below find
            // nothing.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up and cached once here; onClick handles all of them.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // Used without a null check from here on, so the layout must contain R.id.recycler.
        this.recyclerView = this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo = false;
        if (this.accentColor == -1) {
            // From here on the field holds an app-name resource id, which the share fallback
            // passes to ThemeUtils.getAppName.
            this.accentColor = ThemeUtils.getAppNameResId(this);
        }
        // A null bundle means a fresh start; every restored value below keeps its default then.
        if (bundle != null) {
            // A pending item in the saved state means a fetch was under way. The playlist is then
            // loaded with age limit 0, just as when the info dialog itself was showing.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Kept in a local too, because a pending fetch below can also set restoringTrackInfo.
            this.showingTrackInfo = restoringTrackInfo;
            // The key LastBad7Html must match onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service is bound.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            // Restored so the refresh indicator can be replayed when the menu is built.
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // The launching intent is read on every create, recreation included.
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The track to auto-play comes from the launching intent. -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A create never asks for a general auto-play; only an explicit AutoPlayTrack can start
        // one.
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is started. Only a
        // fresh start works out whether the list is expandable, and the indicator is shown if an
        // expansion is running.
        if (!Audio371036_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the types and files arrays alone, before any list exists.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio371036_track_types, R.array.Audio371036_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start passes DAY_IN_MILLIS; a recreation with the info dialog
                // showing or a fetch pending passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A list that can't be expanded is built directly from the four resource arrays,
                // with the stored modes, and shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The name matches the one expandPlaylist sets.
                playlistBuilder.name = "Audio371036/playlist_835828_391844_371036";
                // The four arrays give each track its file, title, description and type.
                final Playlist.PlaylistBuilder builder = playlistBuilder.fromResources(this, R.array.Audio371036_track_files, R.array.Audio371036_track_titles, R.array.Audio371036_track_descriptions, R.array.Audio371036_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // The stored modes are part of the built list, so its order and repeat follow the
                // user's choice from the start.
                this.playlist = builder.build();
                // The service isn't bound yet at this point, so any auto-play waits for the player
                // connection.
                this.refreshList();
            }
        }
        else {
            // After recreation the restored flags are kept, and only a fresh start works them out
            // again.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio371036_track_types, R.array.Audio371036_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Only an expansion restarts the indicator; a plain load shows none.
            if (Audio371036_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is placed in contentAdLayout, and onDelayedAdLoad loads it there again.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The "window" service is looked up by name and cast to WindowManager.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Recorded once per create.
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Called after the controls are inflated, so the tint reaches them. onToolbarSwatchReady
        // calls it again with the swatch's color.
        this.applyColorTheme(-1);
    }

    /**
     * The metadata task is cancelled so its callback doesn't show dialogs on a finished screen.
     * Unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        // Only a running task is cancelled; the dialogs themselves are left to the framework.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        // Cleared so no later callback can treat the item as pending.
        this.pendingItem = null;
        // The service reference is dropped last; unbinding already happened in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareMenuVisible is false the share item is removed, not just hidden.
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                // The icon is set together with the action mode, so share shows as a toolbar icon.
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. Its reference is kept for
        // startRefresh and stopRefresh, and a refresh asked for before the menu existed is started
        // now.
        if (this.needRefreshAction) {
            // The item is looked up in the menu built just now, so startRefresh works on the
            // current menu.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefresh();
            }
        }
        else {
            // Cleared so startRefresh and stopRefresh don't touch an item from an earlier menu.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Always shows the no-current-track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so the reloaded list scrolls back
                // to it in refreshList.
                this.saveListPosition();
                // Expanding rebuilds the list from the resource arrays through the manager and
                // starts the indicator.
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    // The repeat items need a playlist; without one they go on to the base class.
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Uses the service's now-playing text and URI when a track is loaded. Otherwise it
                // uses the current item of this list. Empty text falls back to "listening to" with
                // the app label, so the share text is never empty.
                String shareText = "";
                // isPrepared is required, so a stopped or unloaded service falls back to this
                // list's current item.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // no_track is excluded, so the share never says the user is listening to no
                    // track.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    // The URI is added only when the item says it can be shared.
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its text in listening_to, so it isn't wrapped
                    // again here.
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, ThemeUtils.getAppName(this, this.accentColor)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                // Sent without a chooser, like the share from the context menu.
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items apply the mode but return false, so the base class sees them
                // as well.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop from the menu doesn't check which playlist the service holds.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The check marks follow the stored modes every time the menu opens, so changes
                // made through the buttons show here.
                final MenuItem modeItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF, and any mode not listed, marks the off item.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list position is stored every time the screen leaves the foreground, so a relaunch
     * restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, the point where the screen leaves the foreground.
        this.saveListPosition();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance.
        this.retainedForConfigChange = false;
    }

    /**
     * Codes 1 to 3 are the pending types used as request codes in saveWithStoragePermission.
     * Result 0 is PERMISSION_GRANTED. The pending values are cleared for every code, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Example: code 3 with grantResults {0} calls setAsSound with type 4; an empty
                // array, as from an interrupted request, saves nothing.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            }
            default: {
                // Other codes go to the base class, but the pending values are cleared for them
                // too.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * For expandable lists, the manager's saved status decides the next step. EXPANDED expands
     * again, and SAVED reloads with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            // Only expandable lists tell AdManager about the restart.
            AdManager.onRestart();
            final PlaylistStatus playlistStatus = Audio371036_PlaylistManager.getStoredStatus(this);
            // EXPANDED rebuilds the list and starts the indicator; any status other than EXPANDED
            // or SAVED leaves the list as it was.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored only while a fetch waits or runs, so its presence alone tells onCreate to restore
        // the fetch.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        // Saved whether or not the dialog shows, so a closed dialog stays closed after recreation.
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The info dialog's scroll offset is read only while it is showing. Otherwise no offset is
        // stored, and restoring falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // The scroll view lives inside the dialog's view, which exists only once dialog 2 has
            // been created.
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // All dialog texts are saved every time, so a restored dialog 2 shows them without a new
        // fetch.
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // The refresh flags and the expandable flag are saved, so onCreate and onCreateOptionsMenu
        // rebuild the same menu.
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds only when neither a connection nor a pending bind exists. The flag is set before
     * bindService, so playTrack doesn't bind a second time while the callback is outstanding.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference changed elsewhere takes effect on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action with PLAYER_TYPE 0 is only used to bind; bindService doesn't
            // deliver it as a start command.
            final Intent intent = new Intent("com.mivorio.dev391844.app835828.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            // Takes bindService's return, so a failed bind leaves the flag false and the next
            // onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        // Each receiver is registered only if none is held. Local broadcasts reach only this
        // process, and onStop unregisters and nulls all four.
        if (this.audioServiceReceiver == null) {
            // The five service actions all go to AudioServiceReceiver, which ignores them while
            // the service holds another list.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app835828.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Ringtone results and errors are received here but change nothing on screen.
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.cacheReceiver == null) {
            // Cache status, download, delete, load and error broadcasts all go to
            // AudioCacheServiceReceiver.
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.playlistReceiver == null) {
            // The manager's actions carry this screen's class name, so only broadcasts about this
            // playlist arrive.
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Brings the controls up to date, because broadcasts sent while the screen was stopped
        // were not received.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // The base class runs first, then save, sync cancel, unbinding, unregistering and the view
        // reset follow in that order.
        super.onStop();
        // Expandable lists are saved on every stop, except while the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio371036_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist still finds this.playlist here, because nothing below clears it.
            this.savePlaylist();
        }
        // Cancelled before unbinding, so the worker stops reading the services being let go.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // bindRequested is reset with the unbind, so onStart binds again.
        if (this.serviceBound) {
            // Only a connected player is unbound.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache is unbound whenever onStart's bind succeeded, connected or not.
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            // With the reference gone, TrackSyncTask changes nothing until the next connection.
            this.cacheService = null;
        }
        // All four receivers go, so no broadcast updates the screen while it is stopped.
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so they are looked up afresh after restart.
        this.titleText = null;
        // Dropping the bar also ends the seek bar updater at its next run.
        this.seekBar = null;
        // Collapses the refresh item and clears the replay flag; onRestart may start it again.
        this.stopRefresh();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only for a configuration change that keeps this instance's object; onPause clears it
        // again.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int controlColor) {
        // A swatch of -1 leaves the controls' background unchanged. A control color of -1 makes
        // applyColorTheme use the theme's color.
        if (swatchColor != -1) {
            // Kept in toolbarColor as well.
            this.toolbarColor = swatchColor;
            // Found by R.id.music_controls, so the controls layout's root must declare that id
            // itself, because setInflatedId(-1) keeps the layout's own id.
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Called for every swatch, so the controls' tint follows the toolbar even when the
        // background is left unchanged.
        this.applyColorTheme(controlColor);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is built once around trackInfoView, and onPrepareDialog fills it on each
            // showing. OK and cancel both clear showingTrackInfo, so it isn't reopened after
            // recreation.
            case 2: {
                // Inflated with no parent, because the dialog supplies the container through
                // setView.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio371036.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio371036.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // An indeterminate progress dialog, shown while the info is fetched.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch only while a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio371036.this.metadataTask != null) {
                            Audio371036.this.metadataTask.cancel(true);
                            Audio371036.this.metadataTask = null;
                            Audio371036.this.pendingItem = null;
                            Audio371036.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                // Any other id goes to the base class.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // The base class prepares the dialog first; then only ids 2 and 3 are handled here.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (heading, divider and text) is shown only when its text is non-empty,
            // and is GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // The title section always shows, with track_has_no_title when the text is empty.
                final TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                // Looked up by id inside the dialog's own view; the same three-view pattern
                // repeats for album, year, stream and description.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout. It
                            // applies only when the description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio371036.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Description is the last section, so returning here skips nothing.
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Runs on every showing of dialog 3, including the one the framework restores after
            // recreation, so the fetch starts again from pendingItem.
            final AudioItem item = this.pendingItem;
            // Without an item the branch at the end runs instead.
            if (item != null) {
                // Live streams get stream metadata only for a URI that is new by isNewHtml.
                // Otherwise they get empty info at once.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        // The stream fetch reports to Audio371036LoadCallback for this item.
                        final StreamMetadataTask streamTask = new StreamMetadataTask(new Audio371036LoadCallback(this, item));
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    // Empty info goes through showTrackInfo, which removes dialog 3 and opens
                    // dialog 2.
                    this.showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingItem = item;
                // One callback serves both the asset and the remote task.
                final TrackInfoCallback fileListener = new Audio371036InfoCallback(this, item);
                // Packaged items are read through the asset manager and everything else by its
                // URI.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.metadataTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path: folder "audio" and URI "a.mp3" give "audio/a.mp3". A null or
                        // empty folder leaves the URI alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd runs here on the main thread and throws an IOException when the
                        // asset can't be opened; the task then owns and closes the descriptor.
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            // Audio371036DefaultInfoTask is posted, so it runs after this
                            // preparation ends.
                            this.uiHandler.post(new Audio371036DefaultInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is fetched by URI with
                // RemoteInfoTask.
                final RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                this.metadataTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // Without a pending item there is nothing to fetch. The removal is posted, so it runs
            // after the dialog shows rather than during its preparation.
            if (this.uiHandler != null) {
                // Audio371036ErrorToastTask receives the activity only.
                this.uiHandler.post(new Audio371036ErrorToastTask(this));
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout onCreate used.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev391844.app835828.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * A failed download is reported; a loaded cache file is synced with the list; any other
         * change redraws the rows, which show each track's cache state.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Each cache action is told apart by action string alone.
            if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Shown as a long toast; an ERROR broadcast without a message shows nothing.
                    Toast.makeText(Audio371036.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED".equals(action)) {
                // A loaded cache file can change every row's state, so a full sync runs.
                Audio371036.this.syncCacheStates();
            }
            else if (Audio371036.this.recyclerView.getAdapter() != null) {
                // STATUS_CHANGE, DOWNLOADED and DELETED reach this branch and only redraw the
                // rows.
                Audio371036.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Every broadcast is ignored while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The check runs first, so no action changes this screen's controls for another list.
            if (!Audio371036.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name. valueOf throws on null or
                // on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing already shows the pause button and resets the time, so the
                    // controls look started before the track has loaded.
                    case Preparing: {
                        if (Audio371036.this.audioService != null) {
                            Audio371036.this.setTitleText(Audio371036.this.audioService.getNowPlayingText());
                        }
                        Audio371036.this.updatePlayPauseVisibility(true);
                        Audio371036.this.stopBlink();
                        if (Audio371036.this.seekBar != null) {
                            Audio371036.this.seekBar.setProgress(0);
                        }
                        Audio371036.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // resetSeekBar looks the bar up again if onStop dropped it.
                        Audio371036.this.resetSeekBar();
                        Audio371036.this.updatePlayPauseVisibility(false);
                        Audio371036.this.stopBlink();
                        // On stop, the title is cleared unless "no track" is shown.
                        if (Audio371036.this.statusText != null && !Audio371036.this.statusText.equals(Audio371036.this.getString(R.string.no_track))) {
                            Audio371036.this.setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the whole UI, which also starts the updater that
                        // advances the bar each second.
                        Audio371036.this.updatePlaybackUi();
                        Audio371036.this.updatePlayPauseVisibility(true);
                        Audio371036.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows play again and blinks the elapsed time.
                        Audio371036.this.updatePlayPauseVisibility(false);
                        Audio371036.this.startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after any state change, so their per-track state follows
                // the service.
                final RecyclerView.Adapter adapter = Audio371036.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Cache states are worked out again after every state change, because the rows'
                // playing, streaming and paused states come from the service.
                Audio371036.this.syncCacheStates();
            }
            else if ("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio371036.this.seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    final int position = intent.getIntExtra("com.mivorio.dev391844.app835828.extra.SEEK_POSITION", 0);
                    Audio371036.this.seekBar.setProgress(position);
                    Audio371036.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows "no track". A non-empty text sent while the service
                // is stopped clears the title instead, unless "no track" is showing.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio371036.this.audioService != null && Audio371036.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio371036.this.statusText != null && !Audio371036.this.statusText.equals(Audio371036.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = Audio371036.this.getString(R.string.no_track);
                }
                // Goes through setTitleText, so statusText follows the broadcast.
                Audio371036.this.setTitleText(nowPlaying);
            }
            else if ("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED".equals(action)) {
                // A new track changes which row is current, so cache states are synced again.
                Audio371036.this.syncCacheStates();
            }
            else if ("com.mivorio.dev391844.app835828.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error replaces the title; a null message leaves the title as it was.
                    Audio371036.this.setTitleText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Loading and expanding are handled the same way up to the save and the indicator.
            if ("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before this.playlist is replaced. So it compares the service's
                // playlist with the list this screen showed until now. Moving it below the
                // assignment would compare against the freshly loaded list instead.
                final boolean updateService = Audio371036.this.audioService != null && (Audio371036.this.audioService.getPlaylist() == null || Audio371036.this.audioService.getPlaylist().isSamePlaylist(Audio371036.this.playlist));
                // Shuffle and repeat are read from preferences before the swap and then written
                // onto the loaded list. That way the user's current modes win over any modes the
                // saved playlist carried.
                final Playlist.RepeatMode repeatMode = Audio371036.this.getRepeatMode();
                // Read before the swap, because getRepeatMode and getShuffleMode fall back to the
                // current list when preferences can't be opened.
                final Playlist.ShuffleMode shuffleMode = Audio371036.this.getShuffleMode();
                // A null manager playlist leaves this screen's list and the service untouched.
                final Playlist currentPlaylist = Audio371036_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist object itself becomes this screen's list.
                    Audio371036.this.playlist = currentPlaylist;
                    Audio371036.this.playlist.repeatMode = repeatMode;
                    Audio371036.this.playlist.shuffleMode = shuffleMode;
                    // Merged before refreshList, so the adapter shows the current index taken over
                    // from the service.
                    Audio371036.this.mergeWithServicePlaylist(Audio371036.this.playlist);
                    Audio371036.this.refreshList();
                    Audio371036.this.updateModeIcons();
                    // Saving right after the merge writes back the list with the re-applied modes
                    // and with the current index taken over from the service.
                    Audio371036.this.savePlaylist();
                    // When the service had no playlist or held the old version of this list, it
                    // gets the new one, even if mergeWithServicePlaylist returned early.
                    if (updateService) {
                        Audio371036.this.audioService.setPlaylist(Audio371036.this.playlist);
                        Audio371036.this.audioService.startPosition = 0;
                    }
                    // Brings the controls up to date against the list the service now holds.
                    Audio371036.this.updatePlaybackUi();
                    if (Audio371036.this.audioService != null && Audio371036.this.isCurrentPlaylistPlaying() && Audio371036.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio371036.this.startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that couldn't be loaded is rebuilt from the resource arrays through a
                // full expansion, which also starts the refresh indicator.
                Audio371036.this.expandPlaylist();
            }
            else if ("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering as for PLAYLIST_LOADED: the service's playlist is compared with
                // the old list before the new one replaces it. No save follows here, because the
                // EXPAND intent already asked the manager to save after expanding.
                final boolean updateService = Audio371036.this.audioService != null && (Audio371036.this.audioService.getPlaylist() == null || Audio371036.this.audioService.getPlaylist().isSamePlaylist(Audio371036.this.playlist));
                // Read before the swap, as for PLAYLIST_LOADED.
                final Playlist.RepeatMode repeatMode = Audio371036.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio371036.this.getShuffleMode();
                final Playlist currentPlaylist = Audio371036_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio371036.this.playlist = currentPlaylist;
                    Audio371036.this.playlist.repeatMode = repeatMode;
                    Audio371036.this.playlist.shuffleMode = shuffleMode;
                    Audio371036.this.mergeWithServicePlaylist(Audio371036.this.playlist);
                    Audio371036.this.refreshList();
                    Audio371036.this.updateModeIcons();
                    // The same service hand-over as for PLAYLIST_LOADED, decided by the check made
                    // before the swap.
                    if (updateService) {
                        Audio371036.this.audioService.setPlaylist(Audio371036.this.playlist);
                        Audio371036.this.audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops even when the manager has no current playlist, so a
                // failed expansion doesn't leave it running.
                Audio371036.this.stopRefresh();
            }
            else if (!"com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus constant, or valueOf
                // throws. Only ERROR_EXPANDING changes anything here.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS");
                // A missing STATUS extra is ignored.
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio371036.this.stopRefresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class TrackSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from a worker thread.
         */
        Audio371036 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Read once at the start, so later changes on the activity don't affect a pass already
            // running.
            final Playlist playlist = this.activity.playlist;
            final AudioCacheService cacheService = this.activity.cacheService;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            // Nothing changes without a playlist or a bound cache service, and the task then
            // returns false.
            if (playlist != null && cacheService != null) {
                // Storage and download permission are sampled once for the whole pass.
                final boolean storageReady = DeviceState.isStorageAvailable();
                final boolean downloadAllowed = DeviceState.isDownloadAllowed();
                if (audioService != null) {
                    final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(). The playing-item updates below also require isCurrent.
                    final AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once; the loop walks indexes 0 to size - 1.
                    final int size = playlist.size();
                    // isCancelled is checked for each item, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        // Null items are skipped without touching the cache.
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isPlayingItem = item.isSameTrack(currentItem);
                        if (cacheService.isInCache(uri)) {
                            final CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // The cached flag is cleared when storage isn't ready or the cache
                                // file is gone.
                                if (!(storageReady && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                    // Example: an item flagged downloaded whose file was removed
                                    // gets its flag cleared; one in DOWNLOADED state whose file
                                    // exists gets the flag set.
                                    cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    cacheService.setFlag(uri, true);
                                }
                                else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state was read before any change above, so a status reset in
                            // this pass isn't seen here.
                            final CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads are queued again only when downloads are allowed,
                            // and only for remote items that aren't live streams.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                // Only remote items that aren't live streams are queued again.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                // A row still marked PLAYING or STREAMING that isn't the service's
                                // current item is set to STOPPED.
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state is taken from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isCurrent && isPlayingItem) {
                            // A stopped current item keeps whatever state it already has.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the cached flags are checked against the files.
                    final int size = playlist.size();
                    // Items not in the cache are skipped in this loop as well.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (cacheService.isInCache(uri)) {
                            final CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    cacheService.setFlag(uri, true);
                                }
                                else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only when a flag or status was changed above; the unchanged
                            // cases continue earlier.
                            changed = true;
                        }
                    }
                }
            }
            // Returned as a Boolean through the raw AsyncTask type, and onPostExecute casts it
            // back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // The cast matches the Boolean doInBackground returns.
            final Boolean b = (Boolean) o;
            // The rows are redrawn only for an uncancelled run that changed something.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                // recyclerView is checked because the activity may have finished its layout work
                // by then.
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
