/*
 * Shows one audio playlist in a RecyclerView and drives playback, caching, sharing and ringtone
 * setting for its rows through a bound AudioService, a bound AudioCacheService and the
 * Audio377199_PlaylistManager service. onCreate either builds the playlist straight from resource
 * arrays or asks the manager to load or expand it; the manager answers later with a local
 * broadcast that replaces the playlist field. onStart binds both services and registers four
 * receivers, and onStop saves, unbinds and unregisters them again. When the player connects, the
 * screen's playlist is handed to it or adopted from it; from then on its state broadcasts drive
 * the seek bar, title, buttons and row redraws, while CacheSyncTask keeps each row's cache record
 * in line with files on disk and with the player. The fields playlist, audioService and
 * audioCacheService are shared by all these paths and may each be null, so nearly every step
 * checks them first.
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

public class Audio377199 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Each of these codes serves three roles. It is the context menu group id (1, 2, 3), the
     * runtime permission request code that comes back to onRequestPermissionsResult, and the case
     * label that checkPermissionAndSet matches with the bare literals 1, 2 and 3. Changing one
     * value therefore means changing all three places together.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

    /**
     * Kept apart from the codes 1 to 3 so that onActivityResult can tell the return from the
     * system write-settings screen from every other result, which it passes on to the superclass.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Calling
     * removeDialog with either id throws the cached instance away, so the next showDialog builds
     * it afresh.
     */
    private static final int DIALOG_FILE_INFO = 2;
    private static final int DIALOG_GETTING_FILE_INFO = 3;

    /**
     * Named preferences file that stores the shuffle and repeat mode names under the two keys
     * below. The list scroll position goes to the activity's own getPreferences file instead, so
     * the two never share keys.
     */
    private static final String PREFS_NAME = "com.mivorio.dev391844.app835828.AudioActivity";
    private static final String LAST_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String LAST_REPEAT_MODE = "REPEAT_MODE";

    private static boolean shouldRefresh = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker sharedHelper =
            new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set when the player connection arrives and cleared only in onDestroy, so between onStop and
     * a new connection it can still hold a reference while bound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is null while it is not registered; onStart registers only the null ones and
     * onStop unregisters and nulls them again.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * True from the cache connection's arrival until onStop or a disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Set by the cache connection and cleared by its disconnect and by onStop. The row menu,
     * downloads and the sync task all check it for null, and the download and delete paths then
     * start the cache service with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running CacheSyncTask, if any; syncCache cancels it before starting a new one, and
     * onStop cancels it before the cache service is unbound.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated content of the info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied after layout
     * in onPrepareDialog; prepareTrackInfoDialog sets it back to 0 for a new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections. They outlive the dialog view so onPrepareDialog can
     * refill it after recreation; an empty or null value hides its section, except the title,
     * which then reads track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is wanted or running. It is saved as a parcelable, so after
     * recreation the progress dialog's onPrepareDialog starts the lookup again for the same item.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; onTrackInfoLoaded, clearPendingTrackInfo, the progress dialog's
     * cancel, a failed asset open and onDestroy clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by hasNewHtml: a live stream whose uri equals it gets an empty result at once
     * instead of a metadata lookup. It is volatile, so a write on one thread is seen by the next
     * read on another, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs the manager to expand it; it
     * decides whether onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once list and player are both ready; onCreate sets it false
     * and each path that reads it clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Both are set in onCreate before any path that reads the adapter; refreshList, the receivers
     * and the sync task rely on that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or refresh is not offered;
     * showRefreshAction expands its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu shows the
     * progress as soon as refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable, otherwise
     * onCreateOptionsMenu removes the item.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be on screen; its OK button or cancel clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It is replaced by the manager's broadcasts, or by the
     * player's own object when both name the same playlist.
     */
    private Playlist playlist;
    private AudioCacheController cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    /**
     * Found lazily through findViewById and cached; updatePlayPauseButtons and onCreate look them
     * up again when still null.
     */
    private ImageButton pauseButton;
    /**
     * -1 until onCreate sets it from ThemeUtils.getAppNameResId.
     */
    int iconColor = -1;
    /**
     * Ringtone request waiting for a permission answer; -1 in both means nothing is pending.
     * Example: choosing the alarm sound on row 4 stores 3 and 4 until the grant result arrives,
     * after which both go back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyThemeColor overwrites both in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bound is true while connected to the player. bindRequested stops onStart and playTrack from
     * issuing a second bind before the first connection arrives; onStop clears both after
     * unbinding.
     */
    private boolean bound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries appear and whether their actions run; here
     * they all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Blink phase: each blinker run shows the time when it is true and hides it when false, then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so any Runnable posted to it runs on the thread that built the
     * activity, whatever thread posted it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, -1 when absent. It is consumed once, in
     * refreshList or on player connection, whichever first sees both the list and the player.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the screen's playlist is handed to an empty player, or the player's own object
     * is adopted when both name the same playlist, so index and state are shared; then any pending
     * automatic play runs. A player holding a different playlist keeps it, and this screen only
     * shows idle controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the later checks on audioService
            // cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            bound = true;
            // Runs before the playlist handover, so the seek bar first shows the player's state as
            // found.
            updateSeekBar();
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty player receives this list from its start, with auto-resume off.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Taking the player's object means index changes made by either side are seen
                    // by both; the adapter is rebound so the rows show the player's current track.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // Example: with autoPlayTrack 2 and the player paused on this same list, nothing
                // starts; were it stopped, row 2 would play. The request is dropped either way.
                if (autoPlayTrack >= 0) {
                    // As when the list arrives later, a requested track never interrupts playback.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // The first track plays without the stopped-or-paused test used for a
                    // requested track.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are redrawn after the handover because getShuffleMode and
            // getRepeatMode may fall back to the playlist or the player.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            bound = false;
        }
    };

    /**
     * Connection to the cache service; on arrival it selects the record file, hands the screen's
     * own record file to mergeAndDelete and then reconciles the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current record file is chosen before mergeAndDelete runs and before the sync
            // reads any record.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio377199_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // All three are cleared so that row menus and the sync task take their no-cache paths.
            cacheBound = false;
            audioCacheService = null;
            cacheClient = null;
        }
    };

    /**
     * Brings the rows' cache records up to date in the background; a run still going is cancelled
     * first.
     */
    private void syncCache() {
        // cancel(true) lets the old task stop at its next isCancelled check in the row loop, and
        // its onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // owner is set before execute because doInBackground reads the playlist and both services
        // through it.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    // Blinks the current time while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until setCurrentTime or the controls have found the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays. Each run reposts itself through the seek bar,
     * so the loop ends by itself when the player is no longer playing, when the seek bar is null
     * or when audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // The player reports -1 when it has no position; the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Every broadcast is ignored unless this screen's playlist is the player's, so news about
     * another screen's list never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                // stateName must be the name of a PlaybackState constant; valueOf throws for
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Paused keeps the position shown and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // Stopped zeroes progress and blanks the title, unless the title already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reloads the seek bar, which restarts the once-a-second polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing shows the player's now-playing text and starts the labels from
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so the playing marker follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The playing row's cache record follows the new state.
                syncCache();
            } else if ("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev391844.app835828.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a non-empty text while the player is
                // stopped and the title is not already no_track gives an empty title, matching the
                // Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);

            } else if ("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev391844.app835828.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot; a missing message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status change, downloaded, deleted, loaded and
     * error broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A failed download is reported; a loaded cache file is synced with the list; any other
            // change redraws the rows, whose cache state it changed.
            if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE"));
            } else if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies to load, expand, save and error requests. Both LOADED and
     * EXPANDED install the manager's current playlist, keeping the shuffle and repeat modes that
     * were in force before the swap.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the player has no list or holds the playlist
                // being replaced, and only then does the player follow the new list.
                boolean audioPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the assignment below, because afterwards getShuffleMode and
                // getRepeatMode could fall back to the new list's own values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio377199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The player is offered the new list first; refreshList then rebinds the
                    // adapter and may start a pending automatic play.
                    loadIntoService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back to the playlist file at once; for an expanded
                    // list the expand request already asked the manager to save after expanding.
                    savePlaylist();
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again by expansion from the
                // resource arrays.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio377199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadIntoService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden whether or not the manager produced a list.
                hideRefreshAction();
            } else if ("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect here, ending the refresh progress.
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "Live", year "1999" and no
     * artist give "Song (Live, 1999)", followed by a space and the uri when the item has a
     * shareable uri. An item without a title gives its uri alone.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                if (haveAlbum || haveYear || haveArtist) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                    } else if (haveYear) {
                        title += year;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                    } else if (haveArtist) {
                        title += artist;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The text always passes through the listening_to format, even when it is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the request before any prompt, because the grant result arrives later in
     * onRequestPermissionsResult, which reads the stored index. Without storage permission it
     * shows a rationale dialog whose OK button sends the request, or requests at once; with
     * permission it sets the sound now. code must be 1, 2 or 3.
     */
    private void checkPermissionAndSet(int code, final int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String title;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so only BUTTON_POSITIVE
                                // proceeds; Cancel and dismissal clear the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio377199.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio377199.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // The literals match REQUEST_CODE_SET_RINGTONE, REQUEST_CODE_SET_NOTIFICATION_SOUND
            // and REQUEST_CODE_SET_ALARM_SOUND; any other code sets nothing but still clears the
            // pending fields.
            switch (code) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMillis along; the
     * reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio377199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME",
                "Audio377199_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a finished lookup and posts the dialog work to handler, so it runs on the thread
     * that created the activity. The task and pending item are cleared first, so a later cancel of
     * the progress dialog finds nothing to stop.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_FILE_INFO);
                    String info;
                    // A null or empty result leaves only the item title. Otherwise the result's
                    // title follows after a blank line, and the status section lists online state,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        info = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep +
                                    result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        info = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                sep +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + sep +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }

                    // Artist, album and year are cleared so nothing from an earlier item shows;
                    // the description comes from the item itself.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The old dialog is removed before showDialog, so onCreateDialog builds a new
                    // view and onPrepareDialog fills it from the fields set above.
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(DIALOG_FILE_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The info lookup is over: no task runs and no item waits for it.
     */
    void clearPendingTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_FILE_INFO);
        trackInfoScrollY = 0;
    }

    /**
     * The saved preference decides first; only when it yields null does the mode come from the
     * playlist, then the player, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ordering = loadShuffleMode();
        if (ordering == null) {
            if (playlist != null) {
                ordering = playlist.shuffleMode;
            } else if (audioService != null) {
                ordering = audioService.getShuffleMode();
            } else {
                ordering = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ordering;
    }

    /**
     * Applies the mode to the screen's list and to the player's list, saves it and optionally
     * toasts. Switching to SHUFFLE reorders both lists, but the player's list is left alone when
     * its order already matches the screen's, as when both are the same object that was just
     * shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service = null;
        if (audioService != null) {
            service = audioService.getPlaylist();
        }
        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    if (service.hasSameOrder(playlist)) {
                        shouldShuffle = false;
                    }
                }
                if (shouldShuffle) {
                    service.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // commit writes synchronously, so the saved mode is in place before getShuffleMode reads
        // it again.
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(LAST_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour; every other mode
     * restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same order as getShuffleMode: the saved preference, then the playlist, the player and
     * finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * The player gets the mode through its own setRepeatMode rather than through its list, and the
     * screen's list is updated separately.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(LAST_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ only in tint; ONE_TRACK uses the
     * repeat-one drawable with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons go to confirmListener, which tells them apart by its which argument; dismissing
     * by back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True whenever the player holds the same playlist as this screen, whether it is playing,
     * paused or stopped; most controls use it to decide whether they may act on the player.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pause shows only when playing is true and the player holds this screen's list; otherwise
     * play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the service's
     * path for the name is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request, then offers the system screen that grants write-settings access for this
     * package. The result comes back to onActivityResult under REQUEST_CODE_CAN_WRITE_SETTINGS,
     * which resumes with checkPermissionAndSet.
     */
    private void requestWriteSettingsPermission(int code, final int trackIndex) {

        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        // Need Write Settings permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Does nothing without a player or a new list. Otherwise the player ends up holding
     * newPlaylist from its start position, unless the early return below leaves another screen's
     * list in place.
     */
    private void loadIntoService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds another object than the screen list, the new list replaces
                // it only if it is the same playlist. A list from another screen keeps playing
                // untouched.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the player's list sits on index 3 but that item is not the player's
                    // current item; the current item is then looked up in the new list by identity
                    // and then by uri, and only a valid result becomes the new current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state, so rows and saved state show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the player had no list, which then simply receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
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
     * A newColor of -1 means the primary colour of the toolbar theme; any other value is used as
     * given. The inactive tint is the theme's secondary colour derived from it, or equal to it
     * when no toolbar theme resolves, and both are pushed onto the control views found now.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            activeColor = newColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), activeColor);
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid row, not a live stream, and for
     * TYPE_RINGTONE a phone-capable device; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, which must be one
     * that getRingtoneTypeName accepts.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            int typeName;

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularCapable() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(setRingtoneIntent);
                } else {
                    typeName = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
                }
            } else {
                typeName = R.string.error_no_playlist;
                Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String string) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    /**
     * Selects the row, then, when both the row item and the player exist, hands the player this
     * list from its start and sends the play action with the index. Without a binding it binds
     * now; otherwise the seek bar is refreshed at once. Nothing plays without a player.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The row is read through the adapter at the same index just made current in the
            // playlist.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX",
                        index);
                startService(serviceIntent);
                // The cached title view is dropped so the next setTrackTitle finds it again.
                titleView = null;
                if (!bound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String string) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int type) {
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeName);
    }

    /**
     * The text is stored before the view lookup, so statusText stays right even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Seeds the manager with a list built from name, source, modes and owner class, then asks it
     * to expand that list from the four resource arrays and save the result to the playlist file.
     * The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, with refresh progress showing
     * meanwhile.
     */
    private void requestPlaylistExpand() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio377199_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio377199/playlist_835828_391844_377199";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio377199_PlaylistManager.setCurrentPlaylist(builder.build());

        // The arrays go by resource id, so the manager reads them itself.
        serviceIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio377199_track_files);
        serviceIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio377199_track_titles);
        serviceIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio377199_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio377199_track_types);
        serviceIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME",
                "Audio377199_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and rebinds it otherwise, then restores the scroll
     * position. A pending automatic play needs both list and player; it starts only when the
     * player is stopped, or paused on another list. Example: autoPlayTrack 1 while the player
     * plays anything gives no play, and the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377199);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter currentAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (currentAdapter != null) {
                currentAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a track request, nothing more happens unless the first track is wanted.
            if (!autoPlayFirst) {
                return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        autoPlayFirst = false;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF; valueOf throws if the stored text names no RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(LAST_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            result = Enum.valueOf(Playlist.RepeatMode.class, name);
        }

        return result;
    }

    /**
     * Same as loadRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(LAST_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Enum.valueOf(Playlist.ShuffleMode.class, name);
        }

        return result;
    }

    /**
     * Scrolls to the row index saved by saveListScroll, or to row 0 when none is stored.
     */
    private void restoreListScroll() {
        int toPosition = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            toPosition = savedIndex;
            if (layoutManager != null) {
                layoutManager.scrollToPosition(toPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when the layout manager reports -1 because no row
     * is fully visible, together with the list's player state and current index.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds the seek bar when needed and shows position 0.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Before Android M write-settings access needs no grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Counts a device as phone-capable unless the telephony service reports PHONE_TYPE_NONE; a
     * missing service also counts as capable.
     */
    private boolean isCellularCapable() {
        boolean result = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When the menu is not built yet, the request is remembered and onCreateOptionsMenu shows the
     * progress later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a menu built later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Only user drags act: they seek the player when it holds this list, and move the time label
     * either way.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

    /**
     * Looks the seek bar up on every call, since onStop drops it. Without a player holding this
     * list the controls go idle: disabled, 0:00 on both labels, no_track title, no blinking and
     * redrawn rows. A prepared player sets maximum and progress from its duration and position and
     * starts the updater when playing; an unprepared one shows 0.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // The player's text replaces the title only when no text or the no_track text is
            // shown, so an error or status text put there by a broadcast stays.
            if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition == -1) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            duration = audioService.getDuration();
            // A duration of -1 shows 0:00.
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Publishes this list as the manager's current playlist and asks the manager to write it to
     * the playlist file.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.action.SAVE", null,
                        this, Audio377199_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME",
                "Audio377199_playlist.json");
        Audio377199_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Needs the time view; without it the blinker is left running as it is.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id names its action and its item id is the row position, which
     * onContextItemSelected reads back; only valid rows of a present list get items.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Any row can be played; the row the service is on can also be resumed or paused, and
            // stopped.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Example: with the player on row 5 and paused, row 5 offers Resume and Stop; every
            // other row gets only Play from this part.
            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
                if (audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // A remote file can be downloaded into the cache (and played when it is there), its
            // download cancelled, or its cached file deleted, by its cache state. Any track but a
            // live stream can start again from 0.
            if (item != null && item.isCacheable()) {
                // With no cache service bound, the row is judged by CacheItem.empty().
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                if (cacheItem.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            if (item != null && !item.type.isLiveStream()) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
            // The ringtone entry needs its flag and a phone-capable device; notification, alarm
            // and share need only their flags.
            if (ringtoneEnabled) {
                if (isCellularCapable()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377199_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    /**
     * Uses the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(
                this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, granted access resumes a stored request through
     * the storage permission step, and a refusal drops it. The superclass still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {

            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                    checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);

                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the player this list and starts it at the list's current index, or 0 without a
     * list. Pause and stop go to the player whatever list it holds. Prev and next control the
     * player only when it holds this list; otherwise they move the selection within this list and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = 0;

                // The list's current index goes out as stored; without a list the index stays 0.
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX",
                        index);
                serviceIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE",
                        0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // Only when the player holds this list does prev reach it; otherwise the change stays
            // inside this screen's list until the next play.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass());

                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; a mode other than SEQUENTIAL always goes to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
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
     * The item id is the row position from onCreateItemContextMenu, so -1 marks an item from
     * elsewhere and goes to the superclass, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent serviceIntent;

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need write-settings access and then storage permission; either
            // step may hold the request until the user answers.
            case 1:
                // Set as Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                // Set as Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                // Set as Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(REQUEST_CODE_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                // Share
                Intent intent = null;
                // The share text comes from describeItem and goes to a plain-text send chooser; a
                // missing item or list shows an error toast and sends nothing.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ThemeUtils.getAppName(this, iconColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        // Only the item is stored here; onPrepareDialog for the progress dialog
                        // starts the lookup.
                        pendingInfoItem = item1;
                        showDialog(DIALOG_GETTING_FILE_INFO);
                    }
                }
                break;
            // Builds a play request for this row carrying the track index, playlist id, the
            // manager's action prefix, the title and a PendingIntent that reloads the playlist
            // file. That request is wrapped in a PendingIntent and handed with the download to the
            // cache service, directly when bound or by a DOWNLOAD intent otherwise. Live streams
            // and uncacheable items are skipped.
            case 11:
                // Download to the cache, then play
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() &&
                            !downloadItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent playIntent =
                                new Intent("com.mivorio.dev391844.app835828.audio.action.PLAY", null, this,
                                        AudioService.class);

                        playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio377199_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio377199_PlaylistManager.createLoadIntent(
                                this,
                                "Audio377199_playlist.json");
                        playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(
                                        this,
                                        playRequestCode,
                                        playIntent,
                                        0);

                        // A null PendingIntent shows the service error toast and starts no
                        // download.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev391844.app835828.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev391844.app835828.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download to the cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        // Unbound, the download goes out as a DOWNLOAD intent with AUTOPLAY false;
                        // bound, it is queued directly.
                        if (audioCacheService == null) {
                            serviceIntent =
                                    new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI",
                                    item1.uri);
                            serviceIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.queueDownload(item1.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            // Play and Resume both go through playTrack with the row index.
            case 14:
            case 15:
                // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the player is on within this same list, and turn
            // auto-resume off first.
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                // Reset the play position
                if (audioService != null && playlist != null) {
                    // For the row the player is on, the player seeks to 0 and the stored progress
                    // in its cache record is reset. For any other row only the stored progress is
                    // reset, which needs a bound cache service. Rows are redrawn when either
                    // happened.
                    boolean listChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter properAdapter = recyclerView.getAdapter();
                        if (properAdapter != null) {
                            properAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete from the cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        // Unbound, the deletion goes out as a DELETE intent; bound, the service
                        // deletes directly.
                        if (audioCacheService == null) {
                            serviceIntent =
                                    new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI",
                                    item1.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCache(item1.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, the recycler and its layout
     * manager exist before any refreshList, and saved state is read before the playlist decision,
     * which depends on whether the info dialog is involved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377199_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // inflate layout
            stub.setInflatedId(View.NO_ID);
            // A null inflation result hides the stub.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton iv;
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once from ThemeUtils.getAppNameResId and later passed to ThemeUtils.getAppName
        // for share texts.
        if (iconColor == -1) {
            iconColor = ThemeUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // A restored pending lookup counts like a shown info dialog, so the playlist load
            // below passes max age 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The intent may name a row to play; refreshList or the player connection consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // With the manager idle, an expandable playlist is loaded from its file, with max age 0
        // when the info dialog is involved and a day otherwise; a plain one is built here from the
        // four resource arrays and shown at once. With the manager busy, its pending broadcast
        // will deliver the list, so only the refresh state is set.
        if (!Audio377199_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio377199_track_types,
                            R.array.Audio377199_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio377199/playlist_835828_391844_377199";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio377199_track_files,
                        R.array.Audio377199_track_titles,
                        R.array.Audio377199_track_descriptions,
                        R.array.Audio377199_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation these flags came from the saved state, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio377199_track_types,
                                R.array.Audio377199_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio377199_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * FILE_INFO keeps its inflated view in trackInfoView, and its OK button and cancel clear
     * showingTrackInfo. GETTING_FILE_INFO is an indeterminate progress dialog whose cancel stops
     * the running lookup and removes the dialog, so the next one is new.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_FILE_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_FILE_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Acts only while a lookup task is set; after onTrackInfoLoaded has
                        // cleared it, cancelling does nothing here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_FILE_INFO);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Share is shown as an action when shareVisible and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh; keeping it also shows any progress
        // requested before the menu existed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the player reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        switch (id) {
            // The scroll position is saved first, so refreshList can restore it once the expanded
            // list arrives.
            case R.id.refresh:
                saveListScroll();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                // Stop from the menu goes to the player whatever list it holds.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String listeningText = "";

                // The share text prefers what the service plays, with the uri appended for remote
                // items. It then falls back to the list's current item, and finally to a text from
                // ThemeUtils.getAppName.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = describeItem(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            ThemeUtils.getAppName(this, iconColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, and ends the
     * retained-instance window.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainedInstance = false;
    }

    /**
     * Runs on every showDialog. For FILE_INFO it copies the stored fields into the view, hiding
     * each section whose text is empty. For GETTING_FILE_INFO it starts the lookup for
     * pendingInfoItem, which also restarts it after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_FILE_INFO &&
                showingTrackInfo &&
                trackInfoView != null) {
            // Always set the title so that if we are rotated while the dialog
            // is displayed the value won't be wrong
            TextView t = trackInfoView.findViewById(R.id.title_text);
            if (t != null) {
                // An empty title shows track_has_no_title rather than hiding the title.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    t.setText(trackInfoTitle);
                } else {
                    t.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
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

            View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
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

            View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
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

            View shoutCastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutCastHeading != null) {
                    shoutCastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutCastLine != null) {
                    shoutCastLine.setVisibility(View.VISIBLE);
                }
                if (shoutCastText != null) {
                    shoutCastText.setText(trackInfoShoutcast);
                    shoutCastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutCastHeading != null) {
                    shoutCastHeading.setVisibility(View.GONE);
                }
                if (shoutCastLine != null) {
                    shoutCastLine.setVisibility(View.GONE);
                }
                if (shoutCastText != null) {
                    shoutCastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after layout; it is restored only when a
                    // description is shown.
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_FILE_INFO) {
            // Live streams whose uri differs from lastBadHtml get a StreamMetadataTask, and other
            // live streams go straight to onTrackInfoLoaded with an empty result. Other items use
            // an AssetInfoTask on an asset file descriptor or a RemoteInfoTask on the uri. Without
            // a pending item an error toast task is posted.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio377199LoadCallback(this, item));
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, DownloadResult.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoCallback callback = new Audio377199InfoCallback(this, item);
                    // Assets are opened relative to playlist.folder when it is set. Example:
                    // folder "audio" and uri "a.mp3" give "audio/a.mp3". If the open fails, the
                    // info dialog opens with the item's title and description only.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                String assetFile = folder + "/" + url;
                                url = assetFile;
                            }

                            assetTask.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            // The lookup state is cleared before the default info task is posted,
                            // so the progress dialog's cancel has nothing left to stop.
                            e.printStackTrace();

                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio377199DefaultInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio377199ErrorToastTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching each current mode; when the mode matches no case, shuffle
     * stays on its on entry and repeat on its off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int checkedItem = R.id.shuffle_mode_on;
                switch (getShuffleMode()) {
                    case SHUFFLE:
                        checkedItem = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                        checkedItem = R.id.shuffle_mode_off;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int checkedItem = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant runs setAsRingtone for the stored row with the type of the request code; a denial
     * does nothing. Other codes go to the superclass, and the stored request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED status asks for a new expansion, a
     * SAVED status reloads the file with a one-day max age, and any other status leaves the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status =
                    Audio377199_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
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
     * Marks the window from here to the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The dialog's scroll is written only while the
     * dialog is shown, so a restore otherwise reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and the cache service, each only when not already bound
     * or requested, and registers each receiver once, since onStop sets them back to null.
     * updateSeekBar at the end shows idle controls until the player's connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        // bindRequested guards against a second bind while the first connection is still on its
        // way.
        if (!bound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent =
                    new Intent("com.mivorio.dev391844.app835828.audio.action.START", null, this,
                            AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED");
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

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync task before the cache service is unbound, so no sync runs against a released service.
     * Both connections and all four receivers are released.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio377199_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (bound) {
            unbindService(playerConnection);
            bound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar views are dropped so they are found again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch colour of -1 leaves the controls background as it is; the text colour becomes the
     * active tint, where -1 means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int c, int textColor) {
        if (c != -1) {
            toolbarColor = c;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the list and both services through it.
         */
        Audio377199 owner;

        /**
         * Runs off the main thread and reads the owner's fields directly; each loop pass checks
         * isCancelled, so a cancel from syncCache or onStop ends it between rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            AudioCacheService cacheService = owner.audioCacheService;
            boolean changed = false;
            // Nothing changes without a list and a cache service.
            if (ownerPlaylist != null && cacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // active is true when the player holds this list; its current item is then
                    // compared with each row, and when the list is not the player's, no row counts
                    // as in use.
                    boolean active = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem item =
                            active ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem checkItem =
                                owner.playlist.getItem(i);
                        if (checkItem != null) {
                            String id = checkItem.uri;
                            boolean inUse = checkItem.isSameTrack(item);
                            // Only rows with a cache record are reconciled here; rows without one
                            // can still get a playback state below.
                            if (cacheService.isInCache(id)) {
                                CacheItem ci =
                                        cacheService.getItem(id);
                                // A flagged entry keeps its flag only with storage available and
                                // the file on disk. A DOWNLOADED entry gains the flag under the same test,
                                // and otherwise goes back to NONE.
                                if (ci.downloaded) {
                                    if (!(storageAvailable && owner.cachedFileExists(ci.fileName))) {
                                        cacheService.setFlag(id, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(ci.fileName)) {
                                        cacheService.setFlag(id, true);
                                    } else {
                                        cacheService.setStatus(id,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Example: a QUEUED row is queued again when downloads are
                                // allowed; a row marked PLAYING or STREAMING that the player is
                                // not on becomes STOPPED.
                                CacheItem.CacheState cs = ci.state;
                                // Queued entries are sent to the download queue again only when a
                                // download may run, and only for cacheable items that aren't live
                                // streams.
                                if (downloadAllowed && cs == CacheItem.CacheState.QUEUED) {
                                    if (checkItem.isCacheable() && !checkItem.type.isLiveStream()) {
                                        cacheService.queueDownload(checkItem.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING ||
                                        cs == CacheItem.CacheState.STREAMING) &&
                                        (!active || !inUse)) {
                                    cacheService.setStatus(id,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the player is on gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; when the player is neither, the row is skipped
                            // and its record keeps its state.
                            if (active && inUse) {
                                CacheItem.CacheState cs;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cs = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cs = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    cs = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(id, cs);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags and DOWNLOADED states are
                    // reconciled with the files on disk.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem cacheItem =
                                owner.playlist.getItem(i);
                        if (cacheItem != null) {
                            String id = cacheItem.uri;
                            if (cacheService.isInCache(id)) {
                                CacheItem ci =
                                        cacheService.getItem(id);
                                if (ci.downloaded) {
                                    if (storageAvailable && owner.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(id, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(ci.fileName)) {
                                        cacheService.setFlag(id, true);
                                    } else {
                                        cacheService.setStatus(
                                                id, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any record was changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a finished, uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
