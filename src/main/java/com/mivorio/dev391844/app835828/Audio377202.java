/*
 * Shows a fixed set of audio tracks in a list and plays them through a bound playback service,
 * while a second bound service caches remote files and tracks per-track cache state. The playlist
 * is built directly from resource arrays, or, when it is expandable, loaded or expanded by a
 * playlist manager service whose result arrives as a local broadcast and is then handed to the
 * playback service. onStart binds both services and registers four local-broadcast receivers;
 * onStop unbinds and unregisters them all and saves an expandable playlist, so the UI only follows
 * service events while the activity is started. Context menu entries carry an action in the group
 * id and a track index in the item id. Track details are fetched by background tasks behind a
 * progress dialog, shown in a second dialog, and kept in fields that are saved and restored with
 * the instance state.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Handles the transport buttons, row clicks and per-row context menus. The shared state is the
 * playlist field, the bound audioService and the cacheService. Most UI updates first check
 * isPlayingThisPlaylist, so buttons, seek bar and blinking only reflect the service while it holds
 * a playlist that matches this one.
 */
public class Audio377202 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Used with the legacy showDialog, onCreateDialog and onPrepareDialog cycle. This dialog shows
     * the collected track details.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;

    /**
     * Progress dialog shown while track details load. Its onPrepareDialog branch also starts the
     * lookup task, so showing it is what triggers the fetch.
     */
    private static final int DIALOG_ID_GET_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone request once the user returns.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377202_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        // The answer comes from the shared static ParentChecker, tested against the "material"
        // key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // The parent class names are read from a string array resource, not hard-coded.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item. With a title, it is the title plus a parenthesised list
     * of the non-empty artist, album and year, joined by ", ". Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)". A shareable uri is appended after a space.
     * Without a title, the uri alone is used if it is non-empty. The result is always passed
     * through the listening_to format string, so a null item still formats with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            String author = item.artist;
            String album = item.album;
            String year = item.year;
            if (name != null && name.length() > 0) {
                text = name;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present. Otherwise the title stands alone.
                if (hasAuthor || hasAlbum || hasYear) {
                    text += " (";
                    if (hasAuthor) {
                        text += author;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Only items that report a shareable uri get it appended, so local or asset paths
                // do not leak into shared text.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The last text passed to setTitleText, kept even when the title view is missing.
     * updateSeekBar and the state receiver compare it with the no_track string to decide whether
     * the service's text may replace it. It is saved in the instance state.
     */
    private String statusText;

    /**
     * Set true when a non-configuration instance is retained, and reset to false in onPause.
     */
    private boolean configChanging;

    private static boolean initialized = true;

    /**
     * The track list. Its adapter is created lazily by refreshList and is redrawn after most state
     * changes.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Shared by every instance of the activity, because it is static.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    private int toolbarColor;

    private TextView titleText;

    private TextView positionText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private MenuItem refreshItem;

    /**
     * Records that the refresh progress should show but the menu item did not exist yet.
     * onCreateOptionsMenu replays it through showRefreshAction. It is saved in the instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu item is kept at all. It is true only when the playlist comes from
     * the manager service.
     */
    private boolean needRefreshAction;

    private SeekBar seekBar;

    /**
     * True when the track resources describe a playlist that the manager service must expand,
     * rather than one built in place. It is saved in the instance state and also gates onRestart's
     * reload and onStop's save.
     */
    private boolean playlistExpandable;

    /**
     * Request to start the first track once both playlist and service are ready. onCreate always
     * sets it false, so only refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayFirst;

    /**
     * Track index requested by the launching intent, or -1 for none. Whichever of refreshList or
     * onServiceConnected first has both a playlist and a service consumes it and resets it to -1,
     * so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Resource id of the app name, resolved in onCreate when still -1. It is used as the share
     * fallback text.
     */
    int appId = -1;

    /**
     * Pending ringtone kind: 1 ringtone, 2 notification, 3 alarm. These are the same numbers as
     * the context menu groups and the permission request codes. Every outcome of the permission
     * flow resets it to -1.
     */
    private int pendingRingtoneType = -1;

    /**
     * Track index for the pending ringtone request. It survives the settings screen and the
     * permission dialog, and is reset to -1 together with pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;

    private TextView totalTimeText;

    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused toast, so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast = null;

    /**
     * ARGB tint for play, pause, skip and time views. The default is replaced by applyThemeColors.
     */
    private int controlColor = 0xDFFFFFFF;

    /**
     * Tint for the shuffle and repeat indicators when their mode is off. It is derived from
     * controlColor in applyThemeColors.
     */
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * At most one sync runs at a time. syncCacheStates cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * True between onServiceConnected and onStop or a disconnect. onStop unbinds only when it is
     * set.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is requested, so onStart and playTrack do not bind twice while a
     * connection is in flight. onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;

    /**
     * Taken from the binder's reference in onServiceConnected. Every use checks it for null,
     * because the reference may yield nothing.
     */
    private AudioService audioService;

    /**
     * Available only after cacheConnection connects. Code that needs it falls back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Set from bindService's return value in onStart, before the connection arrives. It means a
     * bind was requested, not that cacheService is usable yet.
     */
    private boolean cacheBound;

    /** For receiving events from the audio player and updating the seek bar */
    private AudioServiceReceiver audioServiceReceiver;

    /** For receiving events from the {@link SetRingtoneService} */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives load, expand, save and error results from the playlist manager service while the
     * activity is started.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** For the cache's download, delete and load events */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * All four receivers register through this manager, so they only see broadcasts sent inside
     * the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * This flag and the next three each gate one context entry. The same flag is checked again
     * when that entry is selected.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean ringtoneEnabled = true;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean notificationSoundEnabled = true;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean alarmSoundEnabled = true;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean shareEnabled = true;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean shareActionShown = true;

    /**
     * The list shown in the recycler view. When the service already holds the same playlist, this
     * field is switched to the service's instance, so both share the current index and state.
     * Playlist manager broadcasts replace it.
     */
    private Playlist playlist;

    private AudioCacheController metadataRequest;

    /**
     * Phase of the pause blinker. Starting from false, the first tick hides the position text, and
     * each later tick flips it.
     */
    private boolean blinkVisible = false;

    /** Toggles the position text on and off while playback is paused. */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (positionText != null) {
                // The text's visibility follows the phase first, then the phase flips. So ticks
                // alternate: hidden, shown, hidden.
                positionText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection to the playback service; hands this playlist to the service once bound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // The order matters. The seek bar is refreshed first, then blinking resumes for a paused
        // track, then the two playlists are reconciled, and only then can a requested track
        // auto-play with the final playlist.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A pause that happened while unbound produced no broadcast here, so blinking is
            // restarted from the service's current state.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service adopts this list with no start offset and no auto-resume.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service holds the same playlist as a different object, the activity
                    // adopts the service's instance and gives it to the adapter, so the rows show
                    // the service's current index.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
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
            // The indicators are drawn from the stored modes, now that a service exists as a
            // fallback source.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. onStart binds again when the activity is next started.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Connecting triggers a full cache-state sync of the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the activity's own file is merged and
            // deleted. Then the rows are synced against the result.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio377202_cache.dat");
            syncCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping cacheService makes later code fall back to intents sent to
            // AudioCacheService.
            cacheBound = false;
            cacheService = null;
            metadataRequest = null;
        }
    };

    /**
     * The time and title setters each look their view up on first use and cache it. titleText and
     * seekBar are cleared in onStop and playTrack, which forces a fresh lookup.
     */
    private void setPositionText(String text) {
        if (positionText == null) {
            positionText = findViewById(R.id.time_current);
        }
        if (positionText != null) {
            positionText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later placeholder checks still see
     * the intended text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * The blinker may stop during a hidden phase, so the text is made visible again explicitly.
     */
    private void stopBlinking() {
        if (blinker != null && positionText != null) {
            blinker.stop();
            positionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the seek bar, times, title, buttons and blinking in line with the service. Controls
     * are live only when the service holds this playlist. Otherwise everything resets to the
     * no_track placeholders and the rows are redrawn. When prepared, the bar's maximum is the
     * service's duration, and a position of -1 is shown as 0:00.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title or only
                    // the no_track placeholder is shown, so a message such as an error stays
                    // visible.
                    if (titleText == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setPositionText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress chain. progressUpdater reschedules itself
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. It seeks only when the service
                // holds this playlist, but the position text follows any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Progress set by code also calls onProgressChanged, with fromUser false.
                        // Those calls must not seek, or every timer tick would seek the player.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                Audio377202.this.setPositionText(TimeFormatter.format(progress));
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
                // isPlaying is read directly here. updatePlayPauseButtons also requires the
                // service to hold this playlist.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setPositionText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so that no row still shows a playing marker from another
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar to reflect the current time in the media player.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends silently once the service reference is gone.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setPositionText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setPositionText("0:00");
                }
                // Rescheduling only while playing ends the chain on pause or stop. The next
                // Playing broadcast restarts it through updateSeekBar.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onItemClick(int index) {
        // A negative index is ignored, so a click that resolves to no row position never reaches
        // playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The index is set on this playlist even without a service. Playback itself needs both an
     * adapter item and a service. The service gets this playlist, no start offset, and a play
     * action carrying the index. If not bound, the method binds and returns; the seek bar is then
     * refreshed by onServiceConnected instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTitleText look it up again.
            titleText = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * scroll position. A pending requested track, or else the first-track request, plays only if
     * the service is stopped, or paused on a different playlist. Because && binds tighter than ||,
     * a service paused on this same playlist is left paused. Both requests are consumed either
     * way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio377202));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a first-track request nothing more is needed. autoPlayFirst is already
                // false here.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Every caller passes only ALARM,
     * NOTIFICATION or RINGTONE; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * True when html is non-null and differs from lastBadHtml. With lastBadHtml null, every
     * non-null html counts as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and a cellular radio for the ringtone type only. Each failure shows a toast and
     * returns. On success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist == null) {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Notification and alarm sounds are allowed on devices without telephony. Only the
            // ringtone type needs a phone radio.
            if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The group id encodes the action and the item id carries the track index: 6 info, 14 play,
     * 15 resume, 16 pause, 17 stop, 11 download and play, 12 download, 13 cancel, 19 delete, 18 play
     * from the start, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the
     * same numbers, so both must change together. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int index) {
        // An invalid index or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);

                // Info
                String trackInfoHint = getString(R.string.audio_context_menu_track_info);
                menu.add(6, index, 0, trackInfoHint);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Any row plays; the row the service is on also resumes or pauses, and stops.
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            // Resume or pause, and stop, appear only for the row the service is on, and only while
            // it is not stopped. isPlayingThisPlaylist also guarantees that audioService is
            // non-null here.
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index) && !audioService.isStopped()) {
                if (audioService.isPaused()) {
                    menu.add(15, index, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }

            // Cache: a remote file is downloaded, its download cancelled, or its file deleted.
            if (item != null && item.isCacheable()) {
                // When the cache service is not bound yet, CacheItem.empty() is consulted instead,
                // so the entries follow whatever state that reports.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
                if (cacheItem.downloaded) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
            // Play-from-start is offered for any non-live item, cached or not. Live streams have
            // no position to reset.
            if (item != null && !item.type.isLiveStream()) {
                menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
            }

            // Ringtone
            if (ringtoneEnabled && hasCellularRadio()) {
                String caption = getString(R.string.audio_context_menu_ringtone);
                menu.add(1, index, 0, caption);
            }

            // Notification sound
            if (notificationSoundEnabled) {
                String caption = getString(R.string.audio_context_menu_notification_sound);
                menu.add(2, index, 0, caption);
            }

            // Alarm
            if (alarmSoundEnabled) {
                String caption = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, index, 0, caption);
            }

            // Share
            if (shareEnabled) {
                String caption = getString(R.string.audio_context_menu_share);
                menu.add(4, index, 0, caption);
            }
        }
    }

    /**
     * Also guarantees that audioService is non-null, so callers may dereference it after a true
     * result.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static String getEventName() {
        // Lowercasing gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Resolves the name through the cache service's path. It returns false when the service is
     * unbound or the name is null or empty, and CacheSyncTask treats that the same as a missing
     * file.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int intValue = item.getItemId();
        // An item id of -1 carries no track index, so it goes to the superclass unhandled.
        if (intValue == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        int group = item.getGroupId();
        switch (group) {
            case 6: { // track info
                // The item is only recorded here. Showing the progress dialog makes
                // onPrepareDialog start the actual lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(intValue);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_ID_GET_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    // Ringtone kinds go through two gates. Write-settings permission comes first
                    // (via the system screen if missing), then storage permission. The number 1, 2
                    // or 3 travels through both steps as the pending type.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, intValue);
                    } else {
                        requestWriteSettingsPermission(1, intValue);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, intValue);
                    } else {
                        requestWriteSettingsPermission(2, intValue);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, intValue);
                    } else {
                        requestWriteSettingsPermission(3, intValue);
                    }
                }
                break;
            }
            case 4: { // share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(intValue);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Fallback text names the app when the built share text is empty.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ThemeUtils.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Builds a play intent for AudioService with the track index, player type 0, playlist
            // id, manager prefix, optional title, and a PendingIntent that reloads the saved
            // playlist file. The play intent itself is wrapped in a PendingIntent that the cache
            // fires after the download. Each PendingIntent gets its own request code from
            // RequestCodes.next(), so the system does not treat it as a match for an earlier one
            // with an equal intent.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(intValue);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int reqId = RequestCodes.next();
                        Playlist lastPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev391844.app835828.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", intValue);
                        playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                        if (lastPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_ID", lastPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio377202_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio377202_PlaylistManager.createLoadIntent(this, "Audio377202_playlist.json");
                        PendingIntent onLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT", onLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqId, playIntent, 0);
                        if (pendingIntent != null) {
                            // When bound, the cache service is called directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD action whose extras
                            // carry the same autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(intValue);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Unbound case: a DOWNLOAD intent with autoplay false. Bound case: the
                        // item is queued directly.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs the bound service. There is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(intValue);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Play and resume take the same path. playTrack restarts the row's track through the
            // play action.
            case 14:
            case 15: { // play
                playTrack(intValue);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // pause
                // The context menu may be stale by the time an entry is picked, so pause and stop
                // act only if the service still holds this playlist on the same index.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(intValue)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(intValue)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the service's current track, the player seeks to 0 and the stored progress is
            // cleared. For any other track, only the stored progress is cleared, which needs the
            // cache service. The rows are redrawn only when one of these happened.
            case 18: { // play from the beginning
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(intValue)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(intValue), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(intValue), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(intValue);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Exactly one of play and pause is visible when both views exist. playing is forced false when
     * the service holds a different playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Sequential mode and any unlisted mode restore the icon and use the dim indicator
            // tint. Shuffle keeps the icon and uses the full control tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    Resources resources = getResources();
                    Drawable shuffleIcon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(shuffleIcon);
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Resources resources = getResources();
                    Drawable shuffleIcon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(shuffleIcon);
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's. Turning shuffle on reshuffles this
     * list. The service's list is shuffled only when its order differs from this one, so a list
     * already matching the freshly shuffled order is left as is. The mode is stored under
     * PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and change the mode silently. Indicator taps pass a message
        // that is shown as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // Off and unlisted modes use the repeat icon with the dim tint. All-tracks uses the
            // same icon with the control tint. One-track switches to the repeat-one icon.
            switch (repeatMode) {
                case OFF: {
                    Resources resources = getResources();
                    Drawable firstRepeatIcon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(firstRepeatIcon);
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Resources resources = getResources();
                    Drawable secondRepeatIcon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(secondRepeatIcon);
                    int primaryColor = ThemeUtils.getAttrColor(Audio377202.this, R.attr.colorPrimary);
                    indicator.setColorFilter(primaryColor);
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Resources resources = getResources();
                    Drawable thirdRepeatIcon = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(thirdRepeatIcon);
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    Resources resources = getResources();
                    Drawable firstRepeatIcon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(firstRepeatIcon);
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service gets the mode first, then this playlist, then the indicator. The mode is stored
     * under REPEAT_MODE, so it survives restarts and is what getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Private preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(0), which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev391844.app835828.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException
            // for a stored name that is not a constant.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // A missing key defaults to OFF. A name that is not a constant makes valueOf throw.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * The stored preference wins. The playlist, then the service, then SEQUENTIAL are consulted
     * only when loadShuffleMode returns null, which happens only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same fallback order as getShuffleMode: stored value, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts the current index, or 0
                // without a playlist, with player type 0. Auto-resume is left unchanged here,
                // unlike in playTrack.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop act on the service whatever playlist it holds.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Skipping goes to the service when it plays this list. Otherwise only the local
                // current index moves and the rows redraw to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist == null) {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist == null) {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The order is: inflate the controls, wire the buttons, set up the list, restore saved
        // state, read the launch intent, choose where the playlist comes from, then set volume,
        // ad, rotation and colors.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377202_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = ThemeUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info fields and the flags. A pending lookup item counts as restoring
        // track info even if the dialog was not shown.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. The value is consumed later by refreshList or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is idle, an expandable playlist is loaded through it. The maximum age
        // is a day normally, and 0 while track info is being restored. A non-expandable playlist
        // is built here from the resource arrays, with the stored modes, and shown at once.
        if (!Audio377202_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377202_track_types,
                    R.array.Audio377202_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio377202/playlist_835828_391844_377202";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio377202_track_files,
                        R.array.Audio377202_track_titles,
                        R.array.Audio377202_track_descriptions,
                        R.array.Audio377202_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, no new request is sent. A fresh start only recomputes
            // expandability, and an ongoing expansion shows the refresh progress.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio377202_track_types,
                        R.array.Audio377202_track_files);
            }
            if (Audio377202_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the display rotation at creation time.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon. Otherwise it is removed from
        // the menu.
        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(flags);
                if (item != null) {
                    item.setShowAsAction(flags);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered only when refresh applies. A progress request that
        // arrived before the menu existed is replayed now.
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
    public void onDestroy() {
        // A running lookup is cancelled so its callback finds no pending item. The service
        // reference is dropped before the superclass runs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused, so rapid taps update one
            // toast.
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
     * True while the track info dialog should be shown. It is cleared by the dialog's OK and
     * cancel, and saved in the instance state.
     */
    boolean showingTrackInfo;

    /**
     * Compared by isDifferentFromLastBad. It is volatile because it may be read by threads other
     * than the main thread, and it is saved in the instance state.
     */
    volatile String lastBadHtml;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Repeat entries need a playlist. Shuffle entries run without one and leave handled false,
        // so they are also passed to the superclass.
        if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            String nowPlayingText = "";
            // A prepared service supplies the text: its now-playing title (unless it is the
            // placeholder) plus a shareable uri. Otherwise the text comes from this playlist's
            // current item. The app name is the last fallback.
            if (audioService != null && audioService.isPrepared()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, ThemeUtils.getAppName(this, appId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's saved status decides: EXPANDED expands again,
        // SAVED loads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio377202_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Records the request, then checks storage permission. If it is missing, the request code is
     * the ringtone kind (1, 2 or 3), so onRequestPermissionsResult can tell them apart; with a
     * rationale, the system request waits for the user to confirm. If granted, the kind maps
     * straight to a RingtoneManager type and the pending values are cleared.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio377202.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        }
        switch (ringtoneType) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks before opening the system write-settings screen for this package. The user's return
     * arrives in onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS. Declining or cancelling
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked shuffle and repeat entries follow the stored modes each time the menu opens,
        // not the playlist fields.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId;
                switch (mode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, because the dialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            }
            case DIALOG_ID_GET_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds and prepares it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dlg = progressDialog;
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * The trackInfo fields are filled by showTrackInfo and saved in onSaveInstanceState. onCreate
     * restores them so the info dialog can be prepared again after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    int trackInfoScrollY;

    /**
     * The item whose details are loading. Non-null means a lookup is pending. It is saved in the
     * instance state.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running lookup, cancelled by onDestroy and by the progress dialog's cancel.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    // An empty title falls back to the no-title string. The other sections hide
                    // their heading, rule and text together when their value is null or empty.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                View artistH = trackInfoView.findViewById(R.id.artist_heading);
                View artistL = trackInfoView.findViewById(R.id.artist_line);
                TextView artistT = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistH != null) {
                        artistH.setVisibility(View.GONE);
                    }
                    if (artistL != null) {
                        artistL.setVisibility(View.GONE);
                    }
                    if (artistT != null) {
                        artistT.setVisibility(View.GONE);
                    }
                } else {
                    if (artistH != null) {
                        artistH.setVisibility(View.VISIBLE);
                    }
                    if (artistL != null) {
                        artistL.setVisibility(View.VISIBLE);
                    }
                    if (artistT != null) {
                        artistT.setText(trackInfoArtist);
                        artistT.setVisibility(View.VISIBLE);
                    }
                }

                View albumH = trackInfoView.findViewById(R.id.album_heading);
                View albumL = trackInfoView.findViewById(R.id.album_line);
                TextView albumT = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumH != null) {
                        albumH.setVisibility(View.GONE);
                    }
                    if (albumL != null) {
                        albumL.setVisibility(View.GONE);
                    }
                    if (albumT != null) {
                        albumT.setVisibility(View.GONE);
                    }
                } else {
                    if (albumH != null) {
                        albumH.setVisibility(View.VISIBLE);
                    }
                    if (albumL != null) {
                        albumL.setVisibility(View.VISIBLE);
                    }
                    if (albumT != null) {
                        albumT.setText(trackInfoAlbum);
                        albumT.setVisibility(View.VISIBLE);
                    }
                }

                View yearH = trackInfoView.findViewById(R.id.year_heading);
                View yearL = trackInfoView.findViewById(R.id.year_line);
                TextView yearT = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearH != null) {
                        yearH.setVisibility(View.GONE);
                    }
                    if (yearL != null) {
                        yearL.setVisibility(View.GONE);
                    }
                    if (yearT != null) {
                        yearT.setVisibility(View.GONE);
                    }
                } else {
                    if (yearH != null) {
                        yearH.setVisibility(View.VISIBLE);
                    }
                    if (yearL != null) {
                        yearL.setVisibility(View.VISIBLE);
                    }
                    if (yearT != null) {
                        yearT.setText(trackInfoYear);
                        yearT.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastH = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastL = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastT = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastH != null) {
                        shoutcastH.setVisibility(View.GONE);
                    }
                    if (shoutcastL != null) {
                        shoutcastL.setVisibility(View.GONE);
                    }
                    if (shoutcastT != null) {
                        shoutcastT.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastH != null) {
                        shoutcastH.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastL != null) {
                        shoutcastL.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastT != null) {
                        shoutcastT.setText(trackInfoShoutcast);
                        shoutcastT.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionH = trackInfoView.findViewById(R.id.description_heading);
                View descriptionL = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionT = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionH != null) {
                        descriptionH.setVisibility(View.GONE);
                    }
                    if (descriptionL != null) {
                        descriptionL.setVisibility(View.GONE);
                    }
                    if (descriptionT != null) {
                        descriptionT.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionH != null) {
                        descriptionH.setVisibility(View.VISIBLE);
                    }
                    if (descriptionL != null) {
                        descriptionL.setVisibility(View.VISIBLE);
                    }
                    if (descriptionT != null) {
                        descriptionT.setText(trackInfoDescription);
                        descriptionT.setVisibility(View.VISIBLE);
                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after layout. Scrolling before the
                            // text is measured would have no effect.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case DIALOG_ID_GET_TRACK_INFO_PROGRESS: {
                AudioItem item = pendingTrackInfoItem;
                // Without an item there is nothing to fetch, and an error toast task is posted
                // instead.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio377202ErrorToastTask(this));
                    }
                    return;
                }
                if (item.type.isLiveStream()) {
                    String html;
                    html = item.uri;
                    // A live stream whose uri equals lastBadHtml, or is null, skips the fetch and
                    // shows empty results at once. Other streams start a StreamMetadataTask.
                    if (!isDifferentFromLastBad(html)) {
                        DownloadResult results = DownloadResult.empty();
                        showTrackInfo(item, results);
                    } else {
                        this.pendingTrackInfoItem = item;
                        Audio377202LoadCallback callback = new Audio377202LoadCallback(this, item);
                        StreamMetadataTask downloader = new StreamMetadataTask(callback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{html});
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio377202InfoCallback(this, item);
                    // Asset tracks read details from the packaged file, and other tracks go
                    // through RemoteInfoTask. If the asset cannot be opened, the pending state is
                    // cleared and default info is posted.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio377202DefaultInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
            default:
        }
    }

    void showTrackInfo(final AudioItem audioItem, final DownloadResult results) {
        // The pending state is cleared at once. The dialog work is posted to the handler, so it
        // runs on the thread the handler was created on, even when called from a background
        // callback.
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GET_TRACK_INFO_PROGRESS);
                    String status = "";
                    // Empty results, matched by identity with DownloadResult.empty(), fill only
                    // the title and description. Otherwise the stream name follows the title after
                    // two line separators, for example "Radio\n\nLive" where the separator is
                    // "\n". The status lists online state, listeners, peak, maximum and bitrate,
                    // one per line.
                    if (results == null || results == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = status;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        String streamName = results.getTitle();
                        if (streamName.length() > 0) {
                            trackInfoTitle += separator + separator + streamName;
                        }
                        status = "";
                        status += getString(results.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        status += separator;
                        status += getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners);
                        status += separator;
                        status += getString(R.string.metadata_peak_listeners, results.peakListeners);
                        status += separator;
                        status += getString(R.string.metadata_max_listeners, results.maxListeners);
                        status += separator;
                        status += getString(R.string.metadata_bitrate, results.bitrate);
                        trackInfoShoutcast = status;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoDescription = audioItem.description;
                    // The old dialog is removed, so showDialog builds and prepares a fresh one
                    // scrolled to the top.
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * The info lookup is over: no task runs and no item waits for it.
     */
    void clearPendingTrackInfo() {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
    }

    /**
     * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_ID_TRACK_INFO);
        trackInfoScrollY = 0;
    }

    /**
     * Hands the loaded playlist to the playback service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // When the service holds a different object for the same playlist, its current
                // item is located in the new list, first by item, then by uri, and made current
                // there. A service on another playlist keeps its own and nothing is handed over.
                if (audioServicePlaylist != this.playlist) {
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentListIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentListIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentListIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentListAudioItem = audioService.getCurrentItem();
                        if (currentListAudioItem != null) {
                            currentListIndex = playlist.indexOf(currentListAudioItem);
                            if (currentListIndex == -1) {
                                currentListIndex = playlist.indexOfUri(currentListAudioItem.uri);
                            }
                        } else {
                            currentListIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentListIndex)) {
                        playlist.setCurrentIndex(currentListIndex);
                    }
                }
                // The service's playback state is copied onto the new list before the service
                // receives it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.action.SAVE",
                null, this, Audio377202_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio377202_playlist.json");
        // The playlist goes to the manager through its static current-playlist slot, not in the
        // intent. The service call then saves it to the json file.
        Audio377202_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio377202_PlaylistManager.class);
        // The expansion starts from an empty playlist carrying the name, source, stored modes and
        // owner class. The manager fills it from the resource arrays named in the extras, saves it
        // to the json file, and answers with PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio377202/playlist_835828_391844_377202";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio377202_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377202_track_files);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377202_track_titles);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio377202_track_descriptions);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio377202_track_types);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio377202_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs the cache sync again from the start, so the rows show the current cache and playback
     * states.
     */
    private void syncCacheStates() {
        if (cacheSyncTask != null) {
            // Cancelling only sets the flag; the old task ends at its next isCancelled check and
            // skips its redraw.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background task that brings the cache states of the playlist's items in line with the files
     * and the playback service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute. doInBackground reads this activity's playlist and services from the
         * background thread.
         */
        Audio377202 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] ignored) {
            AudioCacheService service = activity.cacheService;
            // Returns false, meaning no redraw, when there is no playlist or no cache service.
            if (activity.playlist == null || service == null) {
                return Boolean.valueOf(false);
            }
            boolean refresh = false;
            // The exists checks below are false whenever storage is unavailable, whatever the
            // file state. In that case flagged entries lose their flag and unflagged DOWNLOADED
            // entries go to NONE.
            boolean storageAvailable = DeviceState.isStorageAvailable();
            boolean downloadAllowed = DeviceState.isDownloadAllowed();
            // With a playback service, each cached item first has its file checks. A downloaded
            // flag whose file is gone is cleared. A DOWNLOADED state without the flag sets the
            // flag if the file exists, or goes to NONE if not.
            if (activity.audioService != null) {
                boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // Only tracks of this same list can match the current item. For other lists, an
                // empty item is compared, so no row is marked current.
                AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String url = item.uri;
                    boolean sameTrack = item.isSameTrack(currentItem);
                    if (service.isInCache(url)) {
                        CacheItem citem = service.getItem(url);
                        if (citem.downloaded) {
                            boolean exists = storageAvailable && activity.cacheFileExists(citem.fileName);
                            if (!exists) {
                                service.setFlag(url, false);
                                refresh = true;
                            }
                        } else {
                            if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = storageAvailable && activity.cacheFileExists(citem.fileName);
                                if (exists) {
                                    service.setFlag(url, true);
                                } else {
                                    service.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                        }
                        CacheItem.CacheState cacheState = citem.state;
                        // Queued downloads are pushed again only when a download may run, and
                        // never for local or live-stream items.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                service.queueDownload(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!sameList || !sameTrack) {
                                service.setStatus(url, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }
                    }

                    // The current track of this list gets STREAMING or PLAYING while playing, and
                    // PAUSED while paused. A stopped service leaves its state untouched.
                    if (sameList && sameTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                service.setStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                service.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            refresh = true;
                        } else if (activity.audioService.isPaused()) {
                            service.setStatus(url, CacheItem.CacheState.PAUSED);
                            refresh = true;
                        }
                    }
                }
            } else {
                // Without a playback service, only the file checks run. Playback states are not
                // touched.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String url = item.uri;
                    if (service.isInCache(url)) {
                        CacheItem citem = service.getItem(url);
                        if (citem.downloaded) {
                            boolean exists = storageAvailable && activity.cacheFileExists(citem.fileName);
                            if (!exists) {
                                service.setFlag(url, false);
                                refresh = true;
                            }
                        } else {
                            if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = storageAvailable && activity.cacheFileExists(citem.fileName);
                                if (exists) {
                                    service.setFlag(url, true);
                                } else {
                                    service.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            // The result is true when any status or flag changed. onPostExecute redraws only then.
            Boolean result = Boolean.valueOf(refresh);
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // A cancelled task never redraws, so a superseded sync cannot overwrite newer rows.
            if (!isCancelled() && b) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so restoreListPosition
        // can use them later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here match those read in onCreate. The dialog's scroll offset is
        // captured only while it is showing.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound with a START action and player type 0. bindPending
        // prevents a second bind while the first is still in flight.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev391844.app835828.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether binding was accepted, so onStop unbinds only a bind that
            // succeeded.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop nulls them, so every
        // start registers exactly once.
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
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshed here so the controls are correct even when the service was already bound.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio377202_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both bind flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, forcing lookups after restart, and any refresh progress is
        // collapsed.
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void restoreListPosition() {
        // Reads the first fully visible row saved by saveListPosition, defaulting to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as 0. The player state name and
            // current track index are stored too when a playlist exists.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Cancelling
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Created on the thread that constructs the activity, so posted tasks run there, including
     * those from background track-info callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS: {
                // Returning from the settings screen continues with the storage-permission step
                // only if writing is now allowed and a request is still pending. Otherwise the
                // request is dropped.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean canWrite = false;
        // From API 23 on, writing system settings needs explicit user approval. Earlier versions
        // grant it implicitly.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request code is the ringtone kind from requestRingtonePermission. An empty result
        // array means the request was cancelled. The pending values are cleared after every
        // outcome, including other codes handled by the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private int lastRotation = -1;

    private boolean hasCellularRadio() {
        // Defaults to true when no TelephonyManager is available. Otherwise a phone type other
        // than NONE counts as a radio.
        boolean hasCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellular;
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
                String message = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (message != null) {
                    Toast.makeText(Audio377202.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED".equals(action)) {
                syncCacheStates();
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(stateName);
                switch (ps) {
                    // Preparing shows the new title and the pause button and resets the position.
                    // Stopped resets the bar and buttons and blanks a real title. Playing restarts
                    // the progress chain. Paused starts the blinker.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows and re-runs the cache sync, so the row
                // markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCacheStates();
            } else if ("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev391844.app835828.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setPositionText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. When the service is stopped and a
                // real title is shown, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED".equals(action)) {
                syncCacheStates();
            } else if ("com.mivorio.dev391844.app835828.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev391844.app835828.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is decided before the playlist is replaced, by comparing the service's
                // list with the old one. A service with no playlist counts as playing; no service
                // counts as not playing.
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio377202_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded list takes the stored modes, is reconciled with the service and
                    // shown. It is saved again, then handed to the service if that was playing,
                    // and the controls and blinker are refreshed.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist exists, so it is built again through expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio377202_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Same adoption as for a loaded list, without the save, because expansion was
                    // requested with save-after-expanding. The refresh progress ends in every
                    // case.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error ends the refresh progress. Other error statuses are
                // ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.action.LOAD",
                null, this, Audio377202_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio377202_playlist.json");
        // The maximum age tells the manager how old a saved playlist may be. onCreate passes a day
        // or 0, and onRestart passes a day.
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int dominantColor) {
        // -1 means no toolbar color. The controls background changes only when a color arrives,
        // but the tints are always reapplied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(dominantColor);
    }

    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's primary color. If the theme attribute is missing,
        // controlColor keeps its previous value.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeRes));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // The indicator tint equals the control tint unless the toolbar theme exists. In that case
        // it is the theme's secondary color derived from the control tint.
        indicatorColor = controlColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeRes), controlColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(controlColor);
        }
    }

}
