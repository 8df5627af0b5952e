/*
 * Runs an audio player screen that builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending intents to AudioService, which it also binds to read state. A second
 * binding to AudioCacheService lets each row offer download, cancel and delete, and CacheSyncTask
 * checks cache records against files on a background thread. Local broadcasts from the player, the
 * cache, the ringtone service and the playlist manager are registered in onStart and removed in
 * onStop; they move the seek bar, title, buttons and rows. Repeat and shuffle modes are stored in
 * shared preferences and applied to both the activity's playlist and the service's. Setting a
 * track as ringtone, notification or alarm sound passes a write-settings check and a storage
 * permission request first, with the pending request held in two fields until the answer returns.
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

public class Audio377203
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * The list the rows show. It is null until built in onCreate or delivered by the playlist
     * manager, and onServiceConnected may replace it with the service's own object when both
     * describe the same playlist, so later changes to it reach the service too.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle. It is kept even while the title view is missing, saved as
     * "StatusText", and compared with the no_track string to decide whether the service's text may
     * overwrite it.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Pending ringtone request: type 1 ringtone, 2 notification, 3 alarm, with the track position.
     * Both are -1 when nothing waits. They carry the request across the write-settings screen
     * (request code 50) and the storage permission prompt, and every exit path sets both back to
     * -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Colour for the play, pause, previous and next buttons and the time and title text;
     * applyThemeColors replaces it from the theme or from the toolbar swatch.
     */
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from the toolbar theme's secondary colour, falling back to accentColor.
     */
    private int tintColor = -536870913;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int lastRotationIndex = -1;
    /**
     * Track position requested by the "AutoPlayTrack" extra, or -1. Whichever of refreshTrackList
     * and onServiceConnected first has both a playlist and a bound service uses it and resets it
     * to -1, so the request is served at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track is played once the list and service are both ready; onCreate
     * clears it and the autoplay paths clear it after use.
     */
    private boolean autoPlayFirst;

    /**
     * serviceBinding is true from bindService until onStop unbinds, so onStart does not bind twice
     * while a connection is pending; serviceBound is true only between onServiceConnected and
     * disconnect or unbind.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Holds the result of bindService for the cache service, so onStop unbinds only a binding that
     * was accepted.
     */
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private static boolean flagEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * State of the track info dialog (id 2). The flag and the strings are saved in
     * onSaveInstanceState and restored in onCreate, and onPrepareDialog fills the dialog's
     * sections from these strings.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog's description; read from the live view on save and posted
     * back in onPrepareDialog, and reset to 0 whenever a new info dialog is prepared.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * infoTask is the running info lookup and trackInfoItem the item it is for; both are cleared
     * when the lookup ends or is cancelled. trackInfoItem is saved as the parcelable
     * "GettingTrackInfo" so a lookup interrupted by recreation is noticed in onCreate.
     */
    TrackInfoTask infoTask;
    AudioItem trackInfoItem;
    /**
     * A live stream's metadata lookup is skipped when the stream uri equals this value; it is
     * carried across recreation under the key "LastBad7Html". The field is volatile because it may
     * be read off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Refresh menu item whose action view is expanded to show progress. It is null before the menu
     * is created and when needRefreshAction removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then expands the
     * progress view once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true only for playlists that are
     * expanded through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist is loaded, expanded and saved by Audio377203_PlaylistManager rather
     * than built directly from resource arrays; onStop and onRestart use it to decide whether to
     * save or reload.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * String resource of the app name, used in share text when no track text is available; -1
     * until onCreate resolves it.
     */
    int appNameRes = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the previous one
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private AudioCacheController cacheStatus;

    /**
     * The only cache sync kept; syncCacheStates cancels and replaces it, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the context menu entries and the share action; when one is false its entry is
     * not added and its handler does nothing.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;


    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means the swatch gave no toolbar colour, so the controls keep their background; the
        // accent value is passed on as is, and applyThemeColors reads -1 there as "take it from
        // the theme".
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377203_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered with this manager in onStart, so it has to exist before the
        // first onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377203_activity_title);
        // The stub with id music_controls is swapped for the music_controls layout; NO_ID leaves
        // the inflated root with its own id instead of the stub's. If inflate returns null the
        // stub is hidden.
        final ViewStub playerInclude = findViewById(R.id.music_controls);
        if (playerInclude != null) {
            playerInclude.setLayoutResource(R.layout.music_controls);
            playerInclude.setInflatedId(ViewStub.NO_ID);
            final View inflatedPlayer = playerInclude.inflate();
            if (inflatedPlayer == null) {
                playerInclude.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up lazily here and again in updatePlayPauseButtons, so
        // either can run first.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The adapter is attached later by refreshTrackList, once a playlist exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = ThemeUtils.getAppNameResId(this);
        }

        // Becomes true when the saved state held an item whose info lookup was still running;
        // onCreate then loads the playlist with a max age of 0 instead of a day.
        boolean getTrackInfo = false;

        // Restores the info dialog text, the title, and the refresh and playlist-mode flags saved
        // under the same keys in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on the view without waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // A track position to play once the list and service are ready; -1 when the extra is
            // absent.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the playlist manager is idle, an expandable playlist is requested from it with a
        // max age of one day (0 when track info is shown or pending) and arrives by broadcast.
        // Otherwise the list is built at once from the four resource arrays, with modes taken from
        // preferences, and shown.
        if (!Audio377203_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio377203_track_types,
                    R.array.Audio377203_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || getTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio377203/playlist_835828_391844_377203";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio377203_track_files, R.array.Audio377203_track_titles, R.array.Audio377203_track_descriptions, R.array.Audio377203_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio377203_track_types,
                        R.array.Audio377203_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio377203_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode. Any shuffle mode other than
        // SEQUENTIAL checks "on"; a repeat mode outside the three cases leaves repeat_mode_off
        // checked.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        break;
                    }
                    case ONE_TRACK: {
                        itemID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemID = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item = repeatMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action enabled the item is pinned to the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without needRefreshAction the refresh item is removed and refreshItem cleared, so
        // showRefreshAction only records the request; with it, a progress request made before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The stop action and class come from the bound service. With no service nothing is
            // sent, but the item still counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            // The scroll position is stored first so the list can return to it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            // Shuffle entries leave result false, so super.onOptionsItemSelected also receives the
            // item after the mode changes.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat entries are handled only when a playlist exists; without one they fall
            // through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            // The share text prefers the service: its now-playing text wrapped in listening_to
            // (unless it is the no_track text), followed by a space and the current item's uri
            // when shareable. Without a prepared service the playlist's current item is used; an
            // empty result falls back to listening_to with the app name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeUtils.getAppName(this, appNameRes));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // An id of -1 cannot be a track position, so the item goes straight to super.
        if (id != -1) {
            Intent intent;
            final int group = item.getGroupId();
            // Groups 1 to 6 and 11 to 19 come from onCreateItemContextMenu, where the item id is
            // the track position. Any other group goes to super.
            switch (group) {
                // Groups 1 to 3 each go straight to the storage permission step when system
                // settings may be written; otherwise the user is first asked to allow writing
                // settings, and the request resumes in onActivityResult.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(1, id);
                        } else {
                            checkWriteSettingsThenSet(1, id);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(2, id);
                        } else {
                            checkWriteSettingsThenSet(2, id);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(3, id);
                        } else {
                            checkWriteSettingsThenSet(3, id);
                        }
                    }
                    break;
                }

                // Shares the text built by getNowPlayingText for the row's item; a missing
                // playlist or item shows an error toast instead.
                case 4: {
                    if (shareMenuEnabled) {
                        String text = null;
                        int toastString = -1;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeUtils.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                intent = null;
                                toastString = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            intent = null;
                            toastString = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else if (toastString != -1) {
                            Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
                // lookup, and showTrackInfo later swaps in dialog 2.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download and play, for cacheable items that are not live streams. A PLAY intent
                // for AudioService (track index, player type 0, playlist id, manager prefix,
                // optional title, plus a PendingIntent that reloads the saved playlist file) is
                // wrapped in a PendingIntent and handed to the cache service, which can fire it
                // after the download. Each PendingIntent gets a fresh request code from
                // RequestCodes.next(), so it does not match an earlier one whose intent compares
                // equal, which flags 0 would return unchanged.
                case 11: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                final int requestCode = RequestCodes.next();
                                final Playlist currentPlaylist = playlist;
                                final String trackTitle = audioItem.title;
                                Intent autoPlayIntent = new Intent("com.mivorio.dev391844.app835828.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", id);
                                autoPlayIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    autoPlayIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                autoPlayIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX", Audio377203_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    autoPlayIntent.putExtra("com.mivorio.dev391844.app835828.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Audio377203_PlaylistManager.createLoadIntent(this, "Audio377203_playlist.json");
                                autoPlayIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playNowIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                if (playNowIntent != null) {
                                    // The bound cache service is called directly; without it the
                                    // same request is sent as a DOWNLOAD intent with the autoplay
                                    // intent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playNowIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT", playNowIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                // Queues a download without autoplay, through the bound service when present or a
                // DOWNLOAD intent with AUTOPLAY false otherwise.
                case 12: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the selection is ignored.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Resume is served the same way as play: playTrackAt restarts the row from
                // position 0 with auto-resume off.
                case 14:
                case 15: {
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop (group 17) act only when the row is the service's current track
                // in the same playlist; a stale menu for another row does nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isSameTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isSameTrack = playlist.isCurrentIndex(id);
                        }
                        if (isSameTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isSameTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isSameTrack = playlist.isCurrentIndex(id);
                        }
                        if (isSameTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Reset to start. For the service's current track it seeks to 0 and zeroes the
                // cached progress; for another row it only zeroes the cached progress, which needs
                // the cache service. Rows are redrawn only when something changed, and nothing
                // happens without a bound audio service and a playlist.
                case 18: {
                    boolean synchIcons = false;
                    if (audioService != null && playlist != null) {
                        boolean isSameTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isSameTrack = playlist.isCurrentIndex(id);
                        }
                        if (isSameTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            synchIcons = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            synchIcons = true;
                        }
                        if (synchIcons) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file of any item through the bound service, or with a DELETE
                // intent when unbound.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Every listed group reports the item as handled, even when its menu switch is off and
            // nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            Intent intent;
            final int id = view.getId();
            // Play hands the activity's playlist to the service and starts the playlist's current
            // index (0 without a playlist) from position 0 with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Group ids here must match onContextItemSelected: 6 track info, 14 play, 15 resume, 16 pause,
     * 17 stop, 11 download and play, 12 download, 13 cancel, 19 delete, 18 play from the start, 1
     * ringtone, 2 notification, 3 alarm, 4 share. Each item's id is the track position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist produce an empty menu, so onContextItemSelected never
        // sees an id that isValidIndex rejects from this menu.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Any row plays; the row the service is on also resumes or pauses, and stops.
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause or resume and stop appear only on the row the service is playing from this
                // playlist, and only while the service is not stopped.
                if (isPlaylistActive() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
                    if (audioService.isPaused()) {
                        menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    } else {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }

                // Cache: a remote file is downloaded, its download cancelled, or its file deleted.
                if (audioItem != null && audioItem.isCacheable()) {
                    // Without the cache service the entry falls back to CacheItem.empty(), whose
                    // fields then decide which cache entries appear.
                    final CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
                    if (cacheItem.downloaded) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                            || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Resetting the position makes sense only for tracks with a position, so live
                // streams get no such entry.
                if (audioItem != null && !audioItem.type.isLiveStream()) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }

                // The ringtone entry needs telephony; notification, alarm and share depend only on
                // their switches.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Starts an expansion in the playlist manager. The playlist handed over with
     * setCurrentPlaylist has only the name, source, modes and owner set; the intent supplies the
     * four resource arrays and the file name, and asks the manager to save after expanding. The
     * result returns as a PLAYLIST_EXPANDED or ERROR broadcast, and progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio377203_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio377203/playlist_835828_391844_377203";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio377203_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377203_track_files);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377203_track_titles);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377203_track_descriptions);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377203_track_types);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio377203_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * When the menu does not exist yet the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu expands the action view once the item is found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any remembered request too, so a later onCreateOptionsMenu does not start progress
     * that has already ended.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist travels through setCurrentPlaylist, not the intent, so it must be set before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.action.SAVE", null, this, Audio377203_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio377203_playlist.json");
        Audio377203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.action.LOAD", null, this, Audio377203_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio377203_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only gives it the new playlist, then
     * restores the saved scroll. An autoplay request is served only when the service is stopped,
     * or paused on another playlist; for example autoPlayTrack 3 with the service paused on a
     * different list plays row 3. The request is dropped once a bound service has seen it; with no
     * service it waits for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377203));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean hasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !hasSamePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                } else {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayFirst) {
                    final boolean hasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!audioService.isStopped()) {
                        if (audioService.isPaused() && !hasSamePlaylist) {
                            playTrackAt(0);
                        }
                    } else {
                        playTrackAt(0);
                    }
                } else {
                    // No autoplay was requested, so autoPlayFirst is left as it is.
                    return;
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Preferences always yield a mode (OFF by default) when the preferences object exists, so the
     * playlist, service and OFF fallbacks apply only when getAppPrefs returns null. getShuffleMode
     * works the same way with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Modes live in this named preferences file, while the list scroll and player state go to the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev391844.app835828.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity's playlist, the indicator and preferences;
     * commit writes synchronously. The toast appears only with a non-empty message, so menu
     * selections, which pass null, change the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * The activity's playlist is reshuffled when shuffle is turned on. The service's list is
     * shuffled only when hasSameOrder reports that its order differs from the activity's list, and
     * always when the activity has no list; turning shuffle off only changes the mode flag on both
     * lists.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServiceList = true;
                if (playlist != null) {
                    shuffleServiceList = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffleServiceList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Returns the stored REPEAT_MODE name, OFF when absent; valueOf throws
     * IllegalArgumentException if a stored name matches no constant. loadShufflePref does the same
     * for PLAYLIST_MODE with SEQUENTIAL.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return result;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, or an empty list) stored
     * as 0, plus the playlist's player state and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing is saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist reports equal to the
     * activity's; the transport buttons, context entries and service broadcasts all depend on it.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return result;
    }

    /**
     * Before Android M writing system settings needs no separate grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A device with no telephony service object is treated as having telephony; only a
     * PHONE_TYPE_NONE report rules the ringtone out.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read its scroll; both OK and cancel clear
            // showingTrackInfo so the dialog is not restored after recreation.
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Dialog 3 is an indeterminate progress dialog shown while info loads. Cancelling it
            // stops the running task, forgets the item and removes the dialog so the next lookup
            // builds a new one.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream status, description) and its heading and line
        // show only when its text is non-empty; an empty title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the
                        // description text.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamMetadataTask task = new StreamMetadataTask(new TrackLoadCallback(this, audioItem));
                        infoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    final TrackInfoCallback taskCallback = new TrackInfoCallbackImpl(this, audioItem);

                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(taskCallback);
                        infoTask = task;
                        try {
                            // For example folder "music" and uri "a.mp3" give "music/a.mp3"; an
                            // empty or missing folder leaves the uri as is.
                            String assetFilename = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetTask(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(taskCallback);
                        infoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // No item to look up: a failure toast task is posted instead.
                if (handler != null) {
                    handler.post(new ToastFailureTask(this));
                }
            }
        }
    }

    /**
     * A null uri counts as not new, so no stream lookup starts for it.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the request, then asks for permission to write settings. OK opens the system screen
     * for this package with request code 50, where onActivityResult resumes; cancel, the negative
     * button and a dismissal clear the request.
     */
    private void checkWriteSettingsThenSet(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The same listener serves both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener callback, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Returning from the write-settings screen: the grant is checked again, and the
            // request resumes only if both pending values are still set; a refusal clears them.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setTrackAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only while playing and while the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPauseButton = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain icon in tintColor, ONE_TRACK the repeat-one icon in accentColor, and
     * ALL_TRACKS the plain icon; the colorPrimary filter set for ALL_TRACKS is followed by the
     * accent filter, which replaces it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int iconDrawableId = 0;
            boolean setCorrectTint = false;
            boolean setTintColor = true;
            switch (repeatMode) {
                case OFF: {
                    iconDrawableId = R.drawable.ic_repeat_black_24dp;
                    setTintColor = false;
                    setCorrectTint = true;
                    break;
                }

                case ONE_TRACK: {
                    iconDrawableId = R.drawable.ic_repeat_one_black_24dp;
                    break;
                }

                case ALL_TRACKS: {
                    iconDrawableId = R.drawable.ic_repeat_black_24dp;
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                }

                default: {
                    iconDrawableId = R.drawable.ic_repeat_black_24dp;
                    setTintColor = false;
                    setCorrectTint = true;
                    break;
                }
            }
            indicator.setImageDrawable(getResources().getDrawable(iconDrawableId));
            if (setTintColor) {
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else if (setCorrectTint) {
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it with tintColor; SHUFFLE leaves iconDrawableId
     * at 0 and tints with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int iconDrawableId = 0;
            boolean setCorrectTint = false;
            boolean setTintColor = true;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    iconDrawableId = R.drawable.ic_shuffle_black_24dp;
                    setTintColor = false;
                    setCorrectTint = true;
                    break;
                }

                case SHUFFLE: {
                    break;
                }

                default: {
                    iconDrawableId = R.drawable.ic_shuffle_black_24dp;
                    setTintColor = false;
                    setCorrectTint = true;
                    break;
                }
            }
            // the shuffle-on state keeps the current icon and only changes its tint
            if (iconDrawableId != 0) {
                indicator.setImageDrawable(getResources().getDrawable(iconDrawableId));
            }
            if (setTintColor) {
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else if (setCorrectTint) {
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Ends the lookup state at once, then does the dialog work on the handler's thread. With a
     * non-empty result the title becomes the item title, two line separators and the stream title,
     * and the stream text lists the status (online when status is not 0), listeners, peak, maximum
     * and bitrate. Artist, album and year are blanked, dialog 3 is removed, and dialog 2 is
     * rebuilt and shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = "";
                    String shoutcast = "";
                    final String nl = System.getProperty("line.separator");
                    // The comparison is by reference, so only the DownloadResult.empty() instance
                    // counts as "no result".
                    if (result != null && result != DownloadResult.empty()) {
                        String resultTitle = result.getTitle();
                        if (resultTitle.length() > 0) {
                            title = item.title + nl + nl + result.getTitle();
                        } else {
                            title = item.title;
                        }
                        shoutcast = getString(
                                result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The info lookup is over: no task runs and no item waits for it.
     */
    void clearPendingTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
        trackInfoScrollY = 0;
    }

    /**
     * Empty or null text shows nothing; the single Toast is created on first use with empty text
     * and then reused.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme's primary colour, and if that theme does not
     * resolve the previous accent is kept. tintColor is the theme's secondary colour, falling back
     * to the accent. The colours are then applied to the controls that exist.
     */
    private void applyThemeColors(final int accentColor) {
        if (accentColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.wrapTheme(this, toolbarThemeId));
            }
        } else {
            this.accentColor = accentColor;
        }

        this.tintColor = this.accentColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId), this.accentColor);
        }

        final ImageView playButtonView = findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButtonView = findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView playlistButtonView = findViewById(R.id.track_title);
        if (playlistButtonView != null) {
            playlistButtonView.setTextColor(this.accentColor);
        }
        final TextView timeButtonView = findViewById(R.id.time_current);
        if (timeButtonView != null) {
            timeButtonView.setTextColor(this.accentColor);
        }

        final ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeEndButtonView = findViewById(R.id.time_total);
        if (timeEndButtonView != null) {
            timeEndButtonView.setTextColor(this.accentColor);
        }
    }

    /**
     * The text is stored before the view lookup, so it is saved and can be restored even when the
     * view is not inflated.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * With an active playlist the seek bar is enabled and, once the service is prepared, gets the
     * duration as maximum, the current position and time texts (0:00 for -1), and a progress tick
     * one second later while playing. A title is taken from the service only when none is shown or
     * it is no_track. Otherwise the bar, times and title are reset, the blink stops and the rows
     * are redrawn. Nothing happens when the seek bar is absent.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // Only user drags seek, and only while the service plays this playlist; the time
                // text follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink only when the time view is known and leaves it visible, so a paused blink
     * never ends with the time hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the title with any of album, artist and year in brackets, then a shareable uri. For
     * example title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". Without a
     * title the uri alone is used. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Accepts the ringtone types 1, 2 and 4 and throws IllegalArgumentException for any other
     * value; request type 3 (alarm) is translated to 4 before calls reach here.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int endMsgResId;
        switch (ringtoneType) {
            case 1: {
                endMsgResId = R.string.ringtone;
                break;
            }

            case 2: {
                endMsgResId = R.string.notification_sound;
                break;
            }

            case 4: {
                endMsgResId = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(endMsgResId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when type 1 is asked for. Each failure shows its own toast; success hands the
     * item, the playlist folder and the type to SetRingtoneService.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem song = null;
                if (playlist.isValidIndex(trackIndex)) {
                    song = playlist.getItem(trackIndex);
                }

                if (song != null) {
                    if (song.type.isLiveStream()) {
                        final String s = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM", song);
                        setIntent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. If it is missing and a rationale is
     * due, a confirm dialog asks first; otherwise the permission is requested directly. The
     * request type (1 to 3) doubles as the permission request code so onRequestPermissionsResult
     * can tell them apart. With the permission held the sound is set now, with alarm (3) mapped to
     * ringtone type 4.
     */
    private void setTrackAsSoundWithPermission(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio377203.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case 1: {
                    setTrackAsSound(trackIndex, 1);
                    break;
                }

                case 2: {
                    setTrackAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, 4);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 match the request types set in setTrackAsSoundWithPermission; the
        // track comes from pendingTrackIndex. The pending values are cleared for every request
        // code, including those passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onItemClick(final int pos) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (pos < 0) {
            return;
        }

        playTrackAt(pos);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then, with a bound service and an item at pos in the
     * adapter, hands the playlist over and sends PLAY for pos from position 0 with auto-resume
     * off. trackTitleView is cleared so the next setTrackTitle looks the view up again. When not
     * bound, the same intent is used to bind; otherwise the player UI refreshes now.
     */
    private void playTrackAt(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(pos) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", pos);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(final Playlist loaded) {
        // If the service holds another object that is not the same playlist, nothing is handed
        // over. For the same playlist, the service's index is kept while it still points at the
        // service's current item; otherwise the item is searched in the loaded list by item, then
        // by uri. The service's player state is copied, and the loaded list replaces the
        // service's.
        if (audioService != null && loaded != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = loaded.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loaded.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentTrackIndex)) {
                        loaded.setCurrentIndex(currentTrackIndex);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * The player type is read first. Binding the player uses the START action with player type 0
     * and happens only when neither bound nor binding. Each receiver is registered once, guarded
     * by its null field, and onStop unregisters it and clears the field, so registration and
     * removal stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent start = new Intent("com.mivorio.dev391844.app835828.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
            bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before any service connection, so the controls start in their inactive state until
        // onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    /**
     * An expandable playlist is saved unless the manager is busy saving or expanding. The cache
     * sync is cancelled, both services unbound, all four receivers removed, and the cached view
     * fields dropped so they are looked up again after onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio377203_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * For an expandable playlist the manager's stored status decides: EXPANDED starts a new
     * expansion, SAVED reloads the saved file with a max age of one day, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            final PlaylistStatus expandStatus = Audio377203_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (expandStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is written on every pause so restoreListScroll can return to it.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Cancels any running info lookup so it cannot report to this finished activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The description scroll is read from the live dialog view
     * only while the info dialog is showing; otherwise no scroll is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * On connection the service object is taken from the binder's serviceRef and the UI refreshed.
     * If the service holds a non-empty list that is the same playlist, the activity adopts that
     * object so both share one instance; otherwise the service receives the activity's list. A
     * pending autoplay is served as in refreshTrackList, and the indicators are synced to the
     * stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlaylistActive()) {
                // A paused service starts the time blink so the paused state is visible after
                // reconnecting.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    // As when the list arrives later, a requested track never interrupts playback.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache service switches to the shared "audio_cache.dat" file and merges this screen's own
     * cache file into it before the first sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio377203_cache.dat");
            syncCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing audioCacheService makes every cache action fall back to intents until the
            // service connects again.
            cacheBound = false;
            audioCacheService = null;
            cacheStatus = null;
        }
    };

    /**
     * Applies player broadcasts only while the service plays this playlist; all others are
     * dropped. After a state change the rows are redrawn and a cache sync is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    // Stopped zeroes the bar and time and clears a real track title to empty,
                    // leaving the no_track text unchanged.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCacheStates();
            } else if ("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev391844.app835828.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED".equals(action)) {
                syncCacheStates();
            } else if ("com.mivorio.dev391844.app835828.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * A failed download is reported; a loaded cache file is synced with the list; any other
         * change redraws the rows, which show each track's cache state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Toast.makeText(Audio377203.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED".equals(action)) {
                syncCacheStates();
            } else {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created with the thread that constructs the activity, so posted runnables, such as the info
     * dialog work in showTrackInfo, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the time view between visible and invisible; blinkVisible holds the state the
     * next run sets.
     */
    private final Runnable doBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };
    /**
     * Blinker is given doBlinkRunnable; it is started when playback pauses and stopped through
     * stopTimeBlink.
     */
    private Blinker blinkTimer = new Blinker(doBlinkRunnable);
    private boolean blinkVisible = false;

    /**
     * Redraws the position once per second and posts itself again only while the service is
     * playing, so the ticks end when playback stops, the service is gone or onStop clears the seek
     * bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Takes results from the playlist manager. isPlaying is computed before the list is replaced:
     * it is true when the service has no list or its list is the same playlist as the old one, and
     * then the service receives the new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true;
                }

                // Stored modes are read before the loaded list replaces the old one and are then
                // applied to it, so a reload keeps the user's repeat and shuffle choice.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loaded = Audio377203_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list, now carrying the current modes and index, is written back
                    // through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except nothing is saved here (the expansion intent asked the
                // manager to save) and the refresh progress ends even when no list arrived.
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loaded = Audio377203_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev391844.app835828.Audio377203.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, ending the refresh progress; a status
                // name with no matching constant makes valueOf throw.
                final String playlistStatusName = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the cache sync again from the start, so the rows show the current cache and playback
     * states.
     */
    private void syncCacheStates() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the
     * service's path for that name.
     */
    private boolean cacheFileExists(final String fileName) {
        final AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache records with files and playback off the main thread. doInBackground returns
     * a Boolean telling whether any record changed, and onPostExecute redraws the rows only for a
     * task that was not cancelled. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio377203 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * For each track in the cache: a downloaded flag whose file is gone or whose storage is
         * unavailable is cleared; a DOWNLOADED state without the flag gets the flag back if the
         * file exists, else becomes NONE. With a bound player, queued items are requeued when
         * downloads are allowed, stale PLAYING or STREAMING marks become STOPPED, and the
         * service's current item is marked STREAMING, PLAYING or PAUSED. Both loops stop early
         * once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataHasChanged = false;

            final AudioCacheService boundCacheService = activity.audioCacheService;
            if (activity.playlist != null && boundCacheService != null) {
                final boolean storageAvailable = DeviceState.isStorageAvailable();
                final boolean downloadAllowed = DeviceState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist AudioItem.empty() stands for the current item, so
                    // isSameTrack can be called for every row.
                    final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int audioCount = activity.playlist.size();
                    for (int i = 0; i < audioCount && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (boundCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = boundCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record counts as cached only while storage is
                                    // available and the file exists; otherwise the flag is
                                    // cleared.
                                    final boolean isCached = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (!isCached) {
                                        boundCacheService.setFlag(uri, false);
                                        dataHasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean isCached = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (isCached) {
                                        boundCacheService.setFlag(uri, true);
                                    } else {
                                        boundCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataHasChanged = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // When a download may run, queued items that are downloadable
                                // and not live are handed to queueDownload again.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            boundCacheService.queueDownload(audioItem.uri);
                                        }
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            boundCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            dataHasChanged = true;
                                        }
                                    }
                                }
                            }

                            if (isCurrentPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            boundCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            boundCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        dataHasChanged = true;
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            boundCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                            dataHasChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; playback marks are left as
                    // they are.
                    final int audioCount = activity.playlist.size();
                    for (int i = 0; i < audioCount && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (boundCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = boundCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean isCached = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (!isCached) {
                                        boundCacheService.setFlag(uri, false);
                                        dataHasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean isCached = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (isCached) {
                                        boundCacheService.setFlag(uri, true);
                                    } else {
                                        boundCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataHasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataHasChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
