/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService rather than playing anything itself. On start it binds the player
 * service and a cache service and registers four local broadcast receivers. On stop it saves an
 * expandable list, cancels the cache sync, then unbinds the services and unregisters the
 * receivers. The list is either built at once from resource arrays or obtained through
 * Audio377192_PlaylistManager, which loads, expands and saves it in the background and answers by
 * broadcast; a list that arrives this way is merged with the service's live list. Row context
 * menus route actions by group id to playback, cache downloads, sharing, the track info dialog and
 * setting system sounds after permission checks, while shuffle and repeat modes are kept in shared
 * preferences and mirrored into both the activity's list and the service's list.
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

/**
 * The activity is its own click listener for the transport buttons and the adapter's row-click and
 * context-menu callback; refreshPlaylistView passes it to PlaylistAdapter in both roles, so row
 * taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio377192 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean ready = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the music controls strip.
     */
    private int toolbarColor;
    /**
     * Copy of the text last passed to setTrackTitle. Several paths compare it with the no_track
     * string to decide whether a new title may overwrite it, and it is saved in the instance state
     * so the title survives recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects and cleared in onStop. While it is null, cache actions
     * go to AudioCacheService as intents instead of direct calls, and the cache sync does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated anew in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, carried across recreation and applied after layout in
     * onPrepareDialog; prepareTrackInfoDialog resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * These six trackInfo strings are the dialog's text. fillTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them over recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context menu group 6 sets it before showing the progress
     * dialog, and onPrepareDialog reads it there to choose and start a lookup task; it is saved as
     * a parcelable so a recreated activity still knows which item was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri before stream metadata is fetched: when the two are equal
     * the fetch is skipped and an empty result is shown. Being volatile, a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays call for the playlist manager to expand the list. It decides
     * between loading and building in onCreate, whether onStop saves the list, and what onRestart
     * does.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the list and the player service are ready;
     * onCreate clears it, and each ready path clears it after use.
     */
    private boolean playOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * The vertical LinearLayoutManager is kept so saveListPosition and restoreListPosition can
     * read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view serves as the progress spinner; null before the menu
     * exists and when the refresh entry is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds this set. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; it is set for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the dialog only while it is set, and onCreate uses it to
     * pick the maximum age for loading.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the rows. It is replaced by a loaded or expanded list, and by the
     * service's own instance when the service already holds the same playlist, so both then share
     * one current index.
     */
    private Playlist playlist;
    private AudioCacheController cacheConnectionState;
    /**
     * The view fields below are looked up lazily by the methods that use them; onStop clears
     * seekBar and trackTitleView so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until ThemeUtils fills it in onCreate.
     */
    int themeColor = -1;
    /**
     * These two carry the sound type (1 ringtone, 2 notification, 3 alarm) and the row index
     * across permission dialogs and the system settings screen; -1 in either means nothing is
     * pending. Grant, refusal, cancel and an activity result each reset both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is kept and its text replaced, so quick successive messages reuse it instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Both tints start as a partly transparent white and are replaced by applyThemeColor;
     * primaryColor marks the transport controls and active modes, secondaryColor the inactive
     * shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is set on connection; bindRequestedFlag is set when bindService is called, so a
     * second onStart before the connection arrives does not bind again. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequestedFlag = false;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Blink phase: the next tick shows the current-time view when true and hides it when false.
     */
    private boolean textVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a list and a service consumes
     * it, playing it or not, and sets it back to -1, so it is acted on once.
     */
    private int autoPlayTrack = -1;

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Intents and broadcasts are matched by these exact strings, so each must equal the one used
     * on the other side by AudioService, AudioCacheService, SetRingtoneService or the playlist
     * manager.
     */
    private static final String ACTION_START = "com.mivorio.dev391844.app835828.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev391844.app835828.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev391844.app835828.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev391844.app835828.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.mivorio.dev391844.app835828.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev391844.app835828.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE";
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED";
    private static final String ACTION_NOWPLAYING_TEXT_CHANGED = "com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.mivorio.dev391844.app835828.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app835828.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev391844.app835828.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE_FILE = "com.mivorio.dev391844.app835828.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev391844.app835828.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev391844.app835828.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT";
    private static final String BROADCAST_CACHE_STATUS_CHANGE = "com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_CACHE_DOWNLOADED = "com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_CACHE_DELETED = "com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CACHE_LOADED = "com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CACHE_ERROR = "com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev391844.app835828.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_LOAD = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.broadcast.ERROR";

    /**
     * Bundle keys for onSaveInstanceState and onCreate; a key with no saved value reads as false,
     * null or the stated default.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private final ServiceConnection playerConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                // The service is read through the ServiceBinder's serviceRef, so audioService may
                // still be null and the later steps check it.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // The controls are redrawn first, from the service's state, before any list
                // reconciliation below.
                refreshPlaybackUi();

                // A player paused on this list makes the current time blink, the same cue the
                // state broadcast gives on pause.
                if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
                // Reconciles the two lists. If the service holds a non-empty list that is the same
                // playlist, the activity adopts the service's instance so the rows show its
                // current index; if the service has no list or an empty one, it receives the
                // activity's list. A non-empty list of another playlist is left playing untouched.
                if ((playlist != null) && (audioService != null))
                {
                    Playlist loadedPlaylist = audioService.getPlaylist();

                    if ((loadedPlaylist != null) && (loadedPlaylist.size() != 0))
                    {
                        if (playlist.isSamePlaylist(loadedPlaylist))
                        {
                            playlist = loadedPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(loadedPlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // A track requested at launch takes precedence over playOnLoad; both flags are
                    // cleared here, so refreshPlaylistView does not start playback a second time.
                    if (autoPlayTrack >= 0)
                    {
                        // As when the list arrives later, a requested track never interrupts playback.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playOnLoad = false;
                    }
                    else if (playOnLoad)
                    {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
                // The indicators are drawn from the saved modes; the service becomes a fallback
                // source only when no preferences object is available.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }
            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

    private final ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // The shared cache file is made current, then this activity's old cache file is
                // merged into it.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio377192_cache.dat");
                // The sync needs cacheService, so it starts once the connection has supplied it;
                // CacheSyncTask does nothing while the field is null.
                startCacheSync();
            }
            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                cacheConnectionState = null;
            }
        };

    /**
     * Each tick flips the current-time view between visible and hidden; the Blinker decides when
     * ticks come, and stopBlinking leaves the view visible.
     */
    private final Blinker blinkTimer = new Blinker(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                    textVisible = !textVisible;
                }
            }
        });
    /**
     * Polls the player once a second: it shows the position, or 0:00 when the player reports -1,
     * and posts itself again only while the player is playing, so polling ends by itself on pause
     * or stop.
     */
    private final Runnable progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Builds share text as the title, then any of artist, album and year in parentheses, then a
     * shareable uri. Example: title "Song", artist "Band", no album, year "1999" gives "Song
     * (Band, 1999)". Without a title only the uri is used, and with neither the track text is
     * empty; the result is wrapped in the listening_to string in every case.
     */
    private String buildTrackText(AudioItem item)
    {
        String trackText = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            trackText = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
                trackText += " (";
                if (hasArtist)
                {
                    trackText += artist;
                    if (hasAlbum)
                    {
                        trackText += ", " + album;
                    }
                    if (hasYear)
                    {
                        trackText += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    trackText += album;
                    if (hasYear)
                    {
                        trackText += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    trackText += year;
                }
                trackText += ")";
            }
            if (item.hasShareableUri())
            {
                if (trackText.length() > 0)
                {
                    trackText += " ";
                }
                trackText += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
        {
            trackText = item.uri;
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Label for a RingtoneManager type, used in toasts; any value other than the three types
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameRes;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameRes);
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setSoundWithPermission(int requestCode, int itemIndex)
    {
        // Kept in fields because the outcome arrives later, in the rationale dialog or
        // onRequestPermissionsResult, where only the fields are at hand.
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        // With storage permission already granted the sound service starts at once; otherwise the
        // rationale dialog or the system prompt is shown, and onRequestPermissionsResult completes
        // the request with the same code.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShowRationale)
            {
                // Explain to the user why the permission might be needed and ask if they want to allow it
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                {
                                    // The stored code is passed as the request code, so
                                    // onRequestPermissionsResult can tell which sound type to set.
                                    ActivityCompat.requestPermissions(Audio377192.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    return;
                                }
                                case Dialog.BUTTON_NEGATIVE:
                                {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                                default:
                                {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Codes other than 1 to 3 start nothing but still clear the pending state below.
                case 1:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing by
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Used when canWriteSettings is false. The positive button opens the system write-settings
     * screen for this app with request code 50; onActivityResult then checks access again and, if
     * granted, continues to the storage permission step.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                        {
                            // User wants to allow change
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open this app's own
                            // toggle.
                            permissionIntent.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
                            startActivityForResult(permissionIntent, 50);
                            return;
                        }
                        case Dialog.BUTTON_NEGATIVE:
                        {
                            // User does not want to allow change
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                        default:
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing a maximum age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
            this, Audio377192_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio377192_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeInMillis);

        startService(intent);
    }

    /**
     * Hands a freshly loaded list to the player service while keeping its place. With no service
     * list the new list is handed over as is; if the service holds another playlist, nothing
     * changes. If it holds the same playlist as another instance, the current index is carried
     * over: the service's index is kept while it still points at the playing item, else the
     * playing item is looked up in the new list by item and then by uri. The player state is then
     * copied from the service.
     */
    private static void mergePlaylist(Audio377192 context, Playlist downloadedPlaylist)
    {
        if ((context.audioService == null) || (downloadedPlaylist == null))
        {
            return;
        }
        Playlist liveList = context.audioService.getPlaylist();
        if (liveList != null)
        {
            // In the receiver the activity's field already holds the new list, so this branch is
            // skipped only when the service holds that very instance.
            if (liveList != context.playlist)
            {
                if (!liveList.isSamePlaylist(downloadedPlaylist))
                {
                    return;
                }
                int liveIndex = liveList.getCurrentIndex();
                // Example: the live index is -1, the service plays item X, and X is the third
                // entry of the new list, so the new list's index becomes 2; if neither lookup
                // finds X, the index stays -1 and isValidIndex keeps it from being applied.
                if ((liveIndex == -1)
                    || !AudioItem.areSame(liveList.getItem(liveIndex), context.audioService.getCurrentItem()))
                {
                    AudioItem currentItem = context.audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        liveIndex = downloadedPlaylist.indexOf(currentItem);
                        if (liveIndex == -1)
                        {
                            liveIndex = downloadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        liveIndex = -1;
                    }
                }
                if (downloadedPlaylist.isValidIndex(liveIndex))
                {
                    downloadedPlaylist.setCurrentIndex(liveIndex);
                }
            }
            downloadedPlaylist.playerState = context.audioService.getState();
        }

        context.audioService.setPlaylist(downloadedPlaylist);
        context.audioService.startPosition = 0;
    }

    /**
     * The list reaches the manager through its static setLoadedPlaylist rather than the intent,
     * and is set before the service is started.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(ACTION_SAVE, null,
            this, Audio377192_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio377192_playlist.json");
        Audio377192_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Returns true when the download was handed to the cache service
    private boolean queueForCache(int index, AudioItem item)
    {
        // Each PendingIntent takes its own request code from RequestCodes.next(). With flags 0,
        // asking for a PendingIntent that matches an existing one by component, action and request
        // code returns that one with its old extras, so reusing a code could carry another track's
        // index.
        int requestCode = RequestCodes.next();
        Playlist pl = playlist;
        String title = item.title;
        // The play intent carries the track index, player type 0, the playlist id when there is a
        // list, the manager's key prefix, the title when non-empty, and a nested PendingIntent
        // that loads the saved list.
        Intent intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        if (pl != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio377192_PlaylistManager.getKeyPrefix());
        if ((title != null) && !title.isEmpty())
        {
            intent.putExtra(EXTRA_TITLE, title);
        }

        Intent loadIntent = Audio377192_PlaylistManager.loadIntent(this, "Audio377192_playlist.json");
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

        // getService can return null; then nothing is queued, a toast reports it and the caller
        // logs no event.
        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
        if (pendingIntent == null)
        {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return false;
        }

        // With a bound cache service the download is requested directly; otherwise the same
        // request goes by intent with autoplay on and the play PendingIntent attached.
        if (cacheService != null)
        {
            cacheService.download(item.uri, false, true, pendingIntent);
        }
        else
        {
            Intent isIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
            isIntent.putExtra(EXTRA_FROM_URI, item.uri);
            isIntent.putExtra(EXTRA_AUTOPLAY, true);
            isIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
            startService(isIntent);
        }
        return true;
    }

    /**
     * All dialog work is posted to the handler, so it runs on the main thread whatever thread
     * delivers the result. The order matters: the progress dialog goes, the strings are filled,
     * the old info dialog is removed, showingTrackInfo is set, and only then is the dialog shown,
     * because onPrepareDialog fills it only while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // The lookup is over, so no task or pending item remains to be cancelled or saved.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_INFO);
                        fillTrackInfo(Audio377192.this, item, result);
                        prepareTrackInfoDialog();
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        differsFromLastBad(item.uri);
                    }
                });
        }
    }

    /**
     * The info lookup is over: no task runs and no item waits for it.
     */
    void clearPendingTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog strings from a lookup result. Example: item title "Radio" and a result
     * titled "Morning Show" with status 1 give the title "Radio", two line separators, then
     * "Morning Show", and a stream section listing online status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are emptied on both paths,
     * so those sections stay hidden.
     */
    private static void fillTrackInfo(Audio377192 receiver, AudioItem item, DownloadResult result)
    {
        String shoutcastInfo;

        // The empty result is compared by reference, so only the instance from DownloadResult.empty()
        // counts as no data.
        if ((result != null) && (result != DownloadResult.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            receiver.trackInfoTitle = (result.getTitle().length() > 0)
                ? item.title + lineSeparator + lineSeparator + result.getTitle()
                : item.title;
            shoutcastInfo = receiver.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator
                + receiver.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + lineSeparator
                + receiver.getString(R.string.metadata_peak_listeners, result.peakListeners)
                + lineSeparator
                + receiver.getString(R.string.metadata_max_listeners, result.maxListeners)
                + lineSeparator
                + receiver.getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            receiver.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        receiver.trackInfoShoutcast = shoutcastInfo;
        receiver.trackInfoArtist = "";
        receiver.trackInfoAlbum = "";
        receiver.trackInfoYear = "";
        receiver.trackInfoDescription = item.description;
    }

    /**
     * False for a null string, so a live stream without a uri takes the empty-result path in
     * onPrepareDialog.
     */
    private boolean differsFromLastBad(String html)
    {
        return (html != null) && !html.equals(lastBad7Html);
    }

    /**
     * Asks the cache service for the file's path and checks that it exists on storage; false when
     * the service is gone or the name is null or empty.
     */
    private static boolean isCachedFile(Audio377192 context, String name)
    {
        AudioCacheService service = context.cacheService;
        if ((service == null) || (name == null) || (name.length() <= 0))
        {
            return false;
        }
        File cacheFolder = new File(service.getFilePath(name));
        return cacheFolder.exists();
    }

    // Syncs the cache states of the playlist items in the background; returns true if the list needs a refresh
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields from
         * the worker thread.
         */
        Audio377192 activity;

        @Override
        protected final void onCancelled()
        {
            // nothing to do here
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            // The service is read once, so the loop keeps its own reference while onStop clears
            // the field.
            AudioCacheService cache = activity.cacheService;

            if ((currentPlaylist != null) && (cache != null))
            {
                // The storage and download checks are made once per run, so a change during the
                // loop is seen only on the next run.
                boolean allowCachedPlayback = DeviceState.isStorageAvailable();
                boolean doFileDownload = DeviceState.isDownloadAllowed();
                // With a player service, the loop also writes the playback state into the cache
                // status of the row the player is on; without one, only the file checks in the
                // second loop run.
                if (activity.audioService != null)
                {
                    boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisList
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    // The count is taken once before the loop, and the loop stops early when the
                    // task is cancelled.
                    int count = activity.playlist.size();

                    for (int ii = 0; (ii < count) && !isCancelled(); ++ii)
                    {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack(playingItem);
                            if (cache.isInCache(key))
                            {
                                CacheItem cacheItem = cache.getItem(key);
                                // A cached entry whose file has gone, or whose storage is
                                // unavailable, loses its cached flag.
                                if (cacheItem.downloaded)
                                {
                                    boolean allow = allowCachedPlayback && Audio377192.isCachedFile(activity, cacheItem.fileName);
                                    if (!allow)
                                    {
                                        cache.setFlag(key, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowCachedPlayback && Audio377192.isCachedFile(activity, cacheItem.fileName))
                                    {
                                        cache.setFlag(key, true);
                                    }
                                    else
                                    {
                                        cache.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued row is queued again while downloads are allowed, but
                                // only for cacheable items that are not live streams; this does
                                // not count as a change.
                                if (doFileDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        cache.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isPlayingThisList || !isCurrent)
                                    {
                                        cache.setStatus(key, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The row the player is on gets STREAMING, PLAYING or PAUSED; when the
                            // player is stopped its status is left as it is.
                            if (isPlayingThisList && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cache.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cache.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cache.setStatus(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, each continue skips a row that needs no change, so
                    // modified is set only for rows whose flag or state was altered. Example: a
                    // downloaded row whose file exists continues; the same row with its file gone
                    // has its flag cleared and counts.
                    for (int ii = 0, count = activity.playlist.size(); (ii < count) && !isCancelled(); ++ii)
                    {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (cache.isInCache(key))
                            {
                                CacheItem cacheItem = cache.getItem(key);
                                if (cacheItem.downloaded)
                                {
                                    boolean allow = allowCachedPlayback && Audio377192.isCachedFile(activity, cacheItem.fileName);
                                    if (!allow)
                                    {
                                        cache.setFlag(key, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowCachedPlayback && Audio377192.isCachedFile(activity, cacheItem.fileName))
                                    {
                                        cache.setFlag(key, true);
                                    }
                                    else
                                    {
                                        cache.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; rows are redrawn only if something
            // changed and the task was not cancelled.
            Boolean br = (Boolean) result;
            if (!isCancelled() && br && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Central guard: true only when both the service and the list exist and the service's list is
     * the same playlist as this one; most playback UI and every player broadcast depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The first call creates the adapter with this activity in both listener roles; later calls
     * swap in the current list. The saved scroll position is applied afterwards.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio377192));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Autoplay runs only with both a list and a service; otherwise the flags wait for
        // onServiceConnected. A requested track starts only when the player is stopped, or paused
        // on another list, so playback of this list is not cut off here; the request is consumed
        // either way.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                Playlist playerList = audioService.getPlaylist();
                boolean isPlayerList = playlist.isSamePlaylist(playerList);
                if (audioService.isStopped() ||
                    (audioService.isPaused()
                        && !isPlayerList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!playOnLoad)
                {
                    return;
                }
                Playlist playerList = audioService.getPlaylist();
                boolean isPlayerList = playlist.isSamePlaylist(playerList);
                if (audioService.isStopped() ||
                    (audioService.isPaused()
                        && !isPlayerList))
                {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int whichItem)
    {
        // Negative positions are ignored.
        if (whichItem < 0)
        {
            return;
        }

        playTrack(whichItem);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getPrefs()
    {
        // Repeat and shuffle modes are stored here under REPEAT_MODE and PLAYLIST_MODE, in a file
        // separate from the per-activity preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev391844.app835828.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode currentMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The default makes a first launch read OFF; Enum.valueOf throws
            // IllegalArgumentException if the stored string is not a constant name. The result is
            // null only when no preferences object is returned.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            currentMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return currentMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved mode comes first; the list, then the service, then OFF are used only when
        // getSavedRepeatMode returned null.
        Playlist.RepeatMode currentMode = getSavedRepeatMode();
        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                currentMode = audioService.getRepeatMode();
            }
            else
            {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode currentMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The default makes a first launch read SEQUENTIAL; a stored string that names no
            // constant makes valueOf throw.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            currentMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return currentMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: saved mode, then the list, the service, and SEQUENTIAL.
        Playlist.ShuffleMode currentMode = getSavedShuffleMode();
        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                currentMode = audioService.getShuffleMode();
            }
            else
            {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    private void applyShuffleMode(Playlist.ShuffleMode newMode, String toastText)
    {
        // The activity's list is reshuffled when shuffle is turned on; turning it off here only
        // changes the mode field.
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }

        // The service's list gets the same mode. When turning shuffle on, it is shuffled only if
        // its order differs from the activity's list, or if there is no activity list.
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = newMode;
            boolean mustShuffle = false;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    mustShuffle = !svcPlaylist.hasSameOrder(playlist);
                }
                else
                {
                    mustShuffle = true;
                }
            }
            if (mustShuffle)
            {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
        // Menu choices pass null text and so show no toast; the indicator button passes a message.
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
        // SEQUENTIAL shows the plain shuffle icon in the inactive tint; SHUFFLE keeps the current
        // icon and takes the active tint.
        final ImageButton indicatorView = findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            final int shuffleIndicatorDrawable = R.drawable.ic_shuffle_black_24dp;
            int indicatorColor;
            switch(newMode)
            {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        shuffleIndicatorDrawable));
                    indicatorColor = secondaryColor;
                    break;
                case SHUFFLE:
                    indicatorColor = primaryColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        shuffleIndicatorDrawable));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode newMode, String toastText)
    {
        // The service gets the mode first, then the activity's list, then the icon and the saved
        // preference.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
        // OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
        // active tint, and ALL_TRACKS the repeat icon ending in the active tint.
        ImageView indicatorView = findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            int repeatIndicatorDrawable = R.drawable.ic_repeat_black_24dp;
            int indicatorColor;
            switch(newMode)
            {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        repeatIndicatorDrawable));
                    indicatorColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        repeatIndicatorDrawable));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                    indicatorColor = primaryColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        repeatIndicatorDrawable));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTotalTime(String time)
    {
        // The view is looked up on first use and cached; if the layout has no such view, nothing
        // is shown.
        if (totalTimeView == null)
        {
            final int time_total = R.id.time_total;
            totalTimeView = findViewById(time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            final int time_current = R.id.time_current;
            currentTimeView = findViewById(time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only while the player is playing this activity's list and play otherwise,
        // so when both buttons exist exactly one is visible.
        boolean isPlayingThisPlaylist = isPlaying
            && isPlayingThisPlaylist();
        if (playButton == null)
        {
            final int id = R.id.play;
            playButton = findViewById(id);
        }
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            final int id = R.id.pause;
            pauseButton = findViewById(id);
        }
        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears it; with no seek bar in
        // the layout nothing is updated.
        this.seekBar = findViewById(R.id.seekbar);

        if (this.seekBar == null)
        {
            return;
        }

        // When the player is absent or on another list, the controls reset to an idle state with
        // the no_track title and the rows are redrawn.
        if ((audioService == null) || !isPlayingThisPlaylist())
        {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
            if (pAdapter != null)
            {
                pAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            this.seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                this.seekBar.setMax(audioService.getDuration());
                // The player's now-playing text replaces the title only when no title view is
                // cached yet, no status is set, or the status is the no_track text, so an error or
                // other message set by a broadcast stays.
                if ((this.trackTitleView == null)
                    || (statusText == null)
                    || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1)
                {
                    String current = TimeFormatter.format(totalTime);
                    setTotalTime(current);
                }
                else
                {
                    String current = "0:00";
                    setTotalTime(current);
                }

                // Polling starts while the player is playing; progressUpdater stops posting itself
                // on pause or stop.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                this.seekBar.setProgress(0);
            }

            // A drag seeks only when the player is on this list, but the time label follows the
            // thumb either way; progress set by code arrives with fromUser false and is ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View view)
    {
        if (null == view)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the activity's list to the service and asks it to play the list's current
            // index, or 0 when there is no list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null)
                    ? playlist.getCurrentIndex()
                    : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.prev)
        {
            // When the player is on this list the service moves tracks; otherwise only the list's
            // own cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Shuffle toggles between its two modes; repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
        // back to OFF.
        if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code from requestWriteSettings. Access is read again rather than taken
        // from resultCode; when granted and a request is pending, the flow goes on to the storage
        // permission step, otherwise the pending state is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists react. The manager's stored status decides: EXPANDED requests a
        // new expansion, SAVED reloads the saved file with a one-day maximum age, and any other
        // status does nothing.
        if (this.playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio377192_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The flags keep a repeated onStart from binding twice; the bind intent uses ACTION_START
        // with player type 0.
        if (!serviceBound && !bindRequestedFlag)
        {
            bindRequestedFlag = true;
            Intent intent = new Intent(ACTION_START, null, this,
                AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it, so each start and stop cycle registers it once; broadcastManager is set in
        // onCreate beforehand.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter(ACTION_STATE_CHANGED);
            audioFilter.addAction(ACTION_NOWPLAYING_TEXT_CHANGED);
            audioFilter.addAction(ACTION_POSITION_CHANGED);
            audioFilter.addAction(ACTION_TRACK_CHANGED);
            audioFilter.addAction(ACTION_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter(BROADCAST_CACHE_STATUS_CHANGE);
            cacheFilter.addAction(BROADCAST_CACHE_DOWNLOADED);
            cacheFilter.addAction(BROADCAST_CACHE_DELETED);
            cacheFilter.addAction(BROADCAST_CACHE_LOADED);
            cacheFilter.addAction(BROADCAST_CACHE_ERROR);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Drawn from the state at hand now; onServiceConnected draws again once a connection
        // arrives.
        refreshPlaybackUi();
    }

    private void startRingtoneService(int itemIndex, int ringtoneType)
    {
        // Checks in turn that external storage is mounted, a list exists, the index is valid, the
        // item is not a live stream and, for a ringtone, that the device has telephony; the first
        // failure shows a toast and stops. Otherwise the item, the list's folder and the type go
        // to SetRingtoneService.
        if (!isStorageMounted())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex)
            ? playlist.getItem(itemIndex)
            : null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        else if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(EXTRA_AUDIO_ITEM, item);
        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        startService(intent);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent, which hides the ringtone entry and blocks setting a ringtone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted()
    {
        // Setting a sound needs external storage in the MEDIA_MOUNTED state; read-only or removed
        // storage fails this check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static String getAnalyticsEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio377192_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the controls background unchanged; the text color is passed on,
        // where -1 means take it from the toolbar theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    private void applyThemeColor(int color)
    {
        // With -1 the primary tint comes from the toolbar theme; if that attribute does not
        // resolve, the previous primaryColor stays. The secondary tint is derived from the theme
        // and the primary, or equals the primary. Transport buttons and times get the primary tint
        // and the shuffle and repeat indicators the secondary, until updateShuffleIcon or
        // updateRepeatIcon recolor an active mode.
        if (color == -1)
        {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeAttr));
                this.primaryColor = color;
            }
        }
        else
        {
            this.primaryColor = color;
        }

        this.secondaryColor = primaryColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.wrapTheme(this, toolbarThemeAttr),
                primaryColor);
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playImageView = findViewById(R.id.pause);
        if (playImageView != null)
        {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(primaryColor);
        }

        titleTextView = findViewById(R.id.time_current);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(primaryColor);
        }

        playImageView = findViewById(R.id.prev);
        if (playImageView != null)
        {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playImageView = findViewById(R.id.next);
        if (playImageView != null)
        {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playImageView = findViewById(R.id.indicator_shuffle);
        if (playImageView != null)
        {
            playImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        playImageView = findViewById(R.id.indicator_repeat);
        if (playImageView != null)
        {
            playImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        titleTextView = findViewById(R.id.time_total);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377192_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as the inflated id, the
        // inflated root keeps its own id. If inflation yields nothing, the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        final int prev = R.id.prev;
        ImageButton pView = findViewById(prev);
        if (pView != null)
        {
            pView.setOnClickListener(this);
        }
        final int next = R.id.next;
        pView = findViewById(next);
        if (pView != null)
        {
            pView.setOnClickListener(this);
        }
        final int indicator_shuffle = R.id.indicator_shuffle;
        pView = findViewById(indicator_shuffle);
        if (pView != null)
        {
            pView.setOnClickListener(this);
        }
        final int indicator_repeat = R.id.indicator_repeat;
        pView = findViewById(indicator_repeat);
        if (pView != null)
        {
            pView.setOnClickListener(this);
        }

        final int recycler_id = R.id.recycler;
        this.recyclerView = findViewById(recycler_id);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Filled once, and passed later to ThemeUtils.getAppName for the fallback share text.
        if (themeColor == -1)
        {
            themeColor = ThemeUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // On recreation the dialog and info state come back; restoringTrackInfo also becomes true
        // when a lookup was pending, which later makes loadPlaylist ask for age 0.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        playOnLoad = false;
        // If the manager is not already loading or expanding, the list is started here: expandable
        // lists are loaded through the manager, with a one-day maximum age unless track info is
        // shown or being restored, when 0 is passed; other lists are built at once from the
        // resource arrays. If a load or expansion is already running, none is started and its
        // broadcast delivers the list, with the spinner shown while expanding.
        if (!Audio377192_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio377192_track_types,
                R.array.Audio377192_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo)
                    ? DateUtils.DAY_IN_MILLIS
                    : 0L);
            }
            else
            {
                // Uses the same name as the list expandPlaylist builds; the modes come from the
                // saved preferences.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio377192/playlist_835828_391844_377192";
                Playlist.PlaylistBuilder tracks = expander.fromResources(this, R.array.Audio377192_track_files,
                    R.array.Audio377192_track_titles,
                    R.array.Audio377192_track_descriptions,
                    R.array.Audio377192_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio377192_track_types,
                    R.array.Audio377192_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio377192_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }
        // Tints the controls from the theme before any toolbar swatch is known.
        applyThemeColor(-1);
    }

    private void startRefreshSpinner()
    {
        // With the menu item present the spinner starts at once and no request is kept; without it
        // the request waits for onCreateOptionsMenu.
        boolean refresh = false;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            refresh = true;
        }
        this.startProgressWhenReady = refresh;
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBad7Html);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll is saved only while it is shown; otherwise the key is absent and
        // onCreate reads 0.
        if (showingTrackInfo
            && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    private void restoreListPosition()
    {
        // getPreferences uses a file private to this activity; the index is 0 when no position was
        // saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row, or 0 when no row is fully visible; the list's player
            // state and current index are stored alongside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause, so the scroll position survives leaving the screen.
        saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable
            && !Audio377192_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The cache sync is cancelled before the cache service reference is dropped below.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequestedFlag = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs: showDialog creates each through this method once and removeDialog
        // discards it. The info dialog inflates a new view each time and keeps it in
        // trackInfoView; its OK and cancel clear showingTrackInfo, so neither onPrepareDialog nor
        // the saved state treats it as open. Cancelling the progress dialog cancels the lookup and
        // forgets the item.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final int title = R.string.track_info_dialog_title;
                dialog = new AlertDialog.Builder(this)
                    .setTitle(title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            case DIALOG_GETTING_INFO:
                final ProgressDialog pView = new ProgressDialog(this);
                dialog = pView;
                pView.setMessage(getString(R.string.getting_track_info));
                pView.setIndeterminate(true);
                pView.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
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

    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        // Runs each time a managed dialog is shown, so the per-item work is done here rather than
        // in onCreateDialog.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The title falls back to the track_has_no_title text; each of the five sections
                // (heading, divider, text) is shown only when its string is non-empty.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView tView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tView != null)
                        {
                            tView.setText(trackInfoArtist);
                            tView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tView != null)
                        {
                            tView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tView != null)
                        {
                            tView.setText(trackInfoAlbum);
                            tView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tView != null)
                        {
                            tView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tView != null)
                        {
                            tView.setText(trackInfoYear);
                            tView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tView != null)
                        {
                            tView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tView != null)
                        {
                            tView.setText(trackInfoShoutcast);
                            tView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tView != null)
                        {
                            tView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tView != null)
                        {
                            tView.setText(trackInfoDescription);
                            tView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted runnable, after the text has
                            // been laid out; it is applied only when a description is shown.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tView != null)
                        {
                            tView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
            {
                // Starts the lookup for pendingTrackInfoItem. Live streams fetch stream metadata
                // unless their uri equals lastBad7Html, when an empty result is shown at once;
                // assets are read through a file descriptor; other items are fetched by uri.
                // Without a pending item an error toast is posted.
                AudioItem itemHolder = pendingTrackInfoItem;
                if (itemHolder != null)
                {
                    if (itemHolder.type.isLiveStream())
                    {
                        if (differsFromLastBad(itemHolder.uri))
                        {
                            pendingTrackInfoItem = itemHolder;
                            Audio377192LoadCallback callback = new Audio377192LoadCallback(this, itemHolder);
                            StreamMetadataTask quickPlaylistTask = new StreamMetadataTask(callback);
                            trackInfoTask = quickPlaylistTask;
                            quickPlaylistTask.execute(new String[]{itemHolder.uri});
                        }
                        else
                        {
                            showTrackInfo(itemHolder, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = itemHolder;
                        Audio377192InfoCallback callback = new Audio377192InfoCallback(this, itemHolder);
                        if (itemHolder.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String from = itemHolder.uri;
                                String path = (playlist != null) ? playlist.folder : null;
                                // Example: folder "audio" and uri "intro.mp3" give
                                // "audio/intro.mp3"; a null or empty folder leaves "intro.mp3".
                                String assetPath = ((path != null) && (!"".equals(path)))
                                    ? path + "/" + from
                                    : from;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch(IOException e)
                            {
                                // If the asset cannot be opened, the lookup state is cleared and a
                                // default info task is posted in its place.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio377192DefaultInfoTask(this, itemHolder));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask channelInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = channelInfoTask;
                            channelInfoTask.execute(new String[]{itemHolder.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Audio377192ErrorToastTask(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with its icon; with sharing off it is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled and the service reference dropped as the activity goes
        // away.
        if (this.trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The group ids match those from onCreateItemContextMenu: 1 ringtone, 2 notification, 3 alarm,
     * 4 share, 6 track info, and 11 to 19 for playback and the cache. The item id carries the
     * playlist index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean logEvent = false;
        int selectedItem = item.getItemId();
        // Items with id -1 carry no row and go to the superclass.
        if (selectedItem == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
            {
                // Sound groups 1 to 3: with write-settings access the storage permission step
                // starts directly; otherwise the write-settings request comes first and
                // onActivityResult continues from it.
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        // No special permission required
                        setSoundWithPermission(1, selectedItem);
                    }
                    else
                    {
                        // Need WRITE_SETTINGS permission to set sound
                        requestWriteSettings(1, selectedItem);
                    }
                }
                break;
            }
            case 2:
            {
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        // No special permission required
                        setSoundWithPermission(2, selectedItem);
                    }
                    else
                    {
                        // Need WRITE_SETTINGS permission to set sound
                        requestWriteSettings(2, selectedItem);
                    }
                }
                break;
            }
            case 3:
            {
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        // No special permission required
                        setSoundWithPermission(3, selectedItem);
                    }
                    else
                    {
                        // Need WRITE_SETTINGS permission to set sound
                        requestWriteSettings(3, selectedItem);
                    }
                }
                break;
            }
            case 6:
            {
                // Showing the progress dialog starts the lookup in onPrepareDialog, which reads
                // the item set just before.
                if (playlist != null)
                {
                    AudioItem itemInfo = playlist.getItem(selectedItem);
                    if (itemInfo != null)
                    {
                        pendingTrackInfoItem = itemInfo;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            case 4:
            {
                if (showShareOption)
                {
                    if (playlist != null)
                    {
                        AudioItem itemInfo = playlist.getItem(selectedItem);
                        if (itemInfo != null)
                        {
                            // Share text for the chosen row; the app-name text is used when the
                            // built text is empty.
                            String subject = buildTrackText(itemInfo);
                            if (subject.length() == 0)
                            {
                                subject = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11:
            {
                // Download and play: an event is logged only when the request was handed to the
                // cache service.
                if (playlist != null)
                {
                    AudioItem itemInfo = playlist.getItem(selectedItem);
                    if ((itemInfo != null) && itemInfo.isCacheable() && !itemInfo.type.isLiveStream())
                    {
                        logEvent = queueForCache(selectedItem, itemInfo);
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem itemInfo = playlist.getItem(selectedItem);
                    if ((itemInfo != null) && itemInfo.isCacheable() && !itemInfo.type.isLiveStream())
                    {
                        // Download only: a direct call with a bound cache service, otherwise an
                        // intent with autoplay off.
                        if (cacheService == null)
                        {
                            Intent btIntent = new Intent(ACTION_DOWNLOAD, null,
                                getApplicationContext(), AudioCacheService.class);
                            btIntent.putExtra(EXTRA_FROM_URI, itemInfo.uri);
                            btIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(btIntent);
                        }
                        else
                        {
                            cacheService.queueDownload(itemInfo.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem itemInfo = playlist.getItem(selectedItem);
                    if (itemInfo != null)
                    {
                        cacheService.cancelDownload(itemInfo.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                // Play and resume both go through playTrack with the row index.
                playTrack(selectedItem);
                logEvent = true;
                break;
            }
            case 16:
            {
                // Pause and stop act only on the row the player is on in this list.
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18:
            {
                // Reset position: on the playing row the player seeks to 0 and the cached progress
                // is zeroed; on another row only the cached progress is zeroed, which needs the
                // cache service. Rows are redrawn when anything changed.
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(selectedItem), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(selectedItem), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem itemInfo = playlist.getItem(selectedItem);
                    if (itemInfo != null)
                    {
                        // Delete goes directly to the cache service, or by intent when it is not
                        // bound.
                        if (cacheService == null)
                        {
                            Intent btIntent = new Intent(ACTION_DELETE_FILE, null,
                                getApplicationContext(), AudioCacheService.class);
                            btIntent.putExtra(EXTRA_FROM_URI, itemInfo.uri);
                            startService(btIntent);
                        }
                        else
                        {
                            cacheService.deleteCache(itemInfo.uri);
                        }
                    }
                }
                break;
            }
            // Groups not handled above, such as 5 or 7 to 10, go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.share:
            {
                String trackText = "";
                // With a prepared player the share text is its now-playing text plus the current
                // item's shareable uri; otherwise the list's current item is described; when both
                // give nothing, the app-name text is used.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                        && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem curAudioItem = audioService.getCurrentItem();
                    if ((curAudioItem != null) && curAudioItem.hasShareableUri())
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }
                        trackText += curAudioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    trackText = buildTrackText(playlist.getCurrentItem());
                }

                if (trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                consumed = true;
                break;
            }
            // The shuffle entries leave consumed false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            default:
                break;
        }
        return (consumed) || super.onOptionsItemSelected(item);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no runtime check for writing settings, so access counts as
        // granted.
        boolean result = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            || Settings.System.canWrite(this);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entry matching the current mode is checked; repeat
        // falls back to the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int id = (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from setSoundWithPermission; when granted, the pending row is set as
        // that sound type. The pending state is cleared after every code, including those passed
        // to the superclass.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void expandPlaylist()
    {
        // Starts a full rebuild. An empty list with this screen's name, source and modes goes to
        // the manager through setLoadedPlaylist, with the resource array ids for files, titles,
        // descriptions and types; the manager is asked to save after expanding and answers with
        // PLAYLIST_EXPANDED or ERROR, both of which can stop the spinner started here.
        final Intent intent = new Intent(ACTION_EXPAND, null,
            getApplicationContext(), Audio377192_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio377192/playlist_835828_391844_377192";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio377192_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(EXTRA_FILES_RES_ID,
            R.array.Audio377192_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
            R.array.Audio377192_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
            R.array.Audio377192_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
            R.array.Audio377192_track_types);
        intent.putExtra(EXTRA_FILENAME, "Audio377192_playlist.json");
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Receives the playlist manager's answers and installs a loaded or expanded list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean refresh;

            // The refresh flag must be computed before the playlist field is replaced, because
            // isSamePlaylist compares the service's list with the old playlist. It is true when the
            // service has no list or is already on this one.
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                refresh = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override those stored with the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio377192_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(Audio377192.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back, and handed to the service when the flag above
                    // allows; the controls are redrawn and a player paused on this list starts the
                    // blink.
                    savePlaylist();
                    if (refresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                // As for a load, but without saving here, since the expand request asked the
                // manager to save after expanding; the spinner stops whether or not a list came
                // back.
                refresh = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio377192_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(Audio377192.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (refresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action))
            {
            }
            else if (BROADCAST_ERROR.equals(action))
            {
                String errorString = intent.getStringExtra(EXTRA_STATUS);
                if (errorString != null)
                {
                    // The status string must name a PlaylistStatus constant, or valueOf throws;
                    // only an expansion error stops the spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another list's playback are ignored, so this screen keeps its idle
            // state.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action))
            {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Preparing shows the title and the pause button at position 0; Stopped resets the
                // bar and clears the title unless it already shows no_track; Playing redraws all
                // controls; Paused shows play and starts the blink.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            final int progress = R.id.seekbar;
                            seekBar = findViewById(progress);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows and restarts the cache sync, so row icons
                // follow the player.
                RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
                if (pAdapter != null)
                {
                    pAdapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if (ACTION_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if (ACTION_NOWPLAYING_TEXT_CHANGED.equals(action))
            {
                // Empty text shows no_track; text arriving while the player is stopped and a real
                // title is shown blanks the title instead.
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null)
                    && (audioService.getState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (ACTION_TRACK_CHANGED.equals(action))
            {
            }
            else if (ACTION_ERROR.equals(action))
            {
                // An error message replaces the title; a missing message leaves it.
                String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * A failed download is shown as a toast; a loaded cache file is synced with the list; every
     * other change redraws the rows, so they show the new cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BROADCAST_CACHE_ERROR.equals(action))
            {
                showToast(intent.getStringExtra(EXTRA_ERROR_MESSAGE));
            }
            else if (BROADCAST_CACHE_LOADED.equals(action))
            {
                startCacheSync();
            }
            else if ((recyclerView != null) && (recyclerView.getAdapter() != null))
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Restarts the cache sync, so the rows' cache states follow the cache and the player.
     */
    private void startCacheSync()
    {
        // An AsyncTask can be executed only once, so each sync uses a new task; the old one is
        // cancelled first and its result is then ignored in onPostExecute.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action))
            {
            }
            else if (BROADCAST_RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is absent, so later checks and the saved state
        // see the new text.
        statusText = title;
        if (trackTitleView == null)
        {
            final int track_title = R.id.track_title;
            trackTitleView = findViewById(track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int index)
    {
        // The list's current index moves first, even when nothing is played. Playback starts only
        // when the adapter has an item at the index and the service exists: the service gets the
        // list and a play intent for that index. The cached title view is dropped, then the
        // service is bound with that intent if not yet bound, otherwise the controls are redrawn.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackCacheItem = (adapter != null)
            ? (AudioItem) adapter.getItem(index)
            : null;

        if ((trackCacheItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequestedFlag = true;
                bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void stopBlinking()
    {
        // Only with a known time view, which is left visible once the blink stops.
        if ((blinkTimer != null)
            && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex)
    {
        // Builds a row's menu: each entry's group id selects the action in onContextItemSelected
        // and its item id is the row index; an invalid index gives an empty menu.
        if ((playlist != null) && playlist.isValidIndex(selectedIndex))
        {
            AudioItem playlistItem = playlist.getItem(selectedIndex);
            if (playlistItem != null)
            {
                menu.setHeaderTitle(playlistItem.title);
                int submenuTitle = R.string.audio_context_menu_track_info;
                menu.add(6, selectedIndex, 0, submenuTitle);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Any row can be played; the row the service is on can also be resumed or paused, and
            // stopped.
            menu.add(14, selectedIndex, 0, R.string.audio_context_menu_play);
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(selectedIndex) && !audioService.isStopped())
            {
                if (audioService.isPaused())
                {
                    menu.add(15, selectedIndex, 0, R.string.audio_context_menu_resume);
                }
                else
                {
                    menu.add(16, selectedIndex, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, selectedIndex, 0, R.string.audio_context_menu_stop);
            }
            // A remote file can be downloaded (and played when done), its download cancelled, or
            // its cached file deleted; any track but a live stream can start again from 0.
            if ((playlistItem != null) && playlistItem.isCacheable())
            {
                // Without a cache service an empty cache item decides which cache entries appear.
                CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(playlistItem.uri) : CacheItem.empty();
                if (cacheItem.downloaded)
                {
                    menu.add(19, selectedIndex, 0, R.string.audio_context_menu_delete);
                }
                else if ((cacheItem.state == CacheItem.CacheState.QUEUED)
                    || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
                {
                    menu.add(13, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(11, selectedIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, selectedIndex, 0, R.string.audio_context_menu_download);
                }
            }
            if ((playlistItem != null) && !playlistItem.type.isLiveStream())
            {
                menu.add(18, selectedIndex, 0, R.string.audio_context_menu_reset_position);
            }
            // The ringtone entry also needs telephony; notification, alarm and share depend only
            // on their flags.
            if (showRingtoneOption && hasTelephony())
            {
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption)
            {
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption)
            {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption)
            {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
