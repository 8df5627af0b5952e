/*
 * Shows a playlist of audio tracks in a list, with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, times and title) and dialogs for track info, and drives playback by
 * sending intents to a bound AudioService. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop unbinds and unregisters them, so the
 * service fields and receivers are live only between those two callbacks. The playlist is either
 * built from resource arrays in onCreate or, when expandable, loaded or expanded through
 * Audio442520_PlaylistManager, whose broadcasts replace the playlist, merge it into the service
 * and redraw the list. Service broadcasts update the controls, and state and track changes start a
 * CacheSyncTask that brings each row's cache state into line with the files on disk and with the
 * service's current item. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the activity's playlist and the service's playlist.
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
 * Receives row clicks and row context-menu requests from PlaylistAdapter and clicks on the
 * control-bar buttons; onCreate registers this activity as the listener for every control button
 * it finds, and refreshList hands it to the adapter twice, once for each adapter interface.
 */
public class Audio442520 extends MivorioActivity
                implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator, View.OnClickListener  {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material" and this activity as the context.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The value -1 means not yet set; onCreate fills it once from ThemeUtils.getAppNameResId, and
     * both share paths pass it to ThemeUtils.getAppName to build the fallback "listening to" text
     * when no track text is available.
     */
    int defaultColor = -1;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Supplies audio_main, the layout whose views (the recycler, the music_controls stub, the seek
     * bar, the time and title views and the buttons) the rest of the class looks up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442520_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases "Audio" and appends "_event", so the result is "audio_event"; the click and menu
     * handlers call it alongside getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The last vibrant swatch color, used as the background of the inflated music_controls bar.
     */
    private int swatchColor;
    /**
     * A vibrant value of -1 means no swatch, so the controls bar keeps its background; the theme
     * is applied either way, and a textColor of -1 makes applyColorTheme resolve the highlight
     * from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        if (vibrant != -1) {
            swatchColor = vibrant;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop; a null field is how onStart knows it must register that receiver again.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Process-local broadcast manager, set in onCreate before onStart registers receivers with it
     * and before onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the recycler; it is replaced by the manager's loaded or expanded list, and
     * in onServiceConnected by the service's own instance when isSamePlaylist holds, after which
     * both sides hold the same object.
     */
    private Playlist playlist;
    private AudioCacheController pendingTask;
    /**
     * These views are looked up lazily by the setters and updatePlayerUi; onStop sets titleView
     * and seekBar back to null, so the next update finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The text last passed to setTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Values shown by the track-info dialog; onPrepareDialog shows a section only when its value
     * is non-null and non-empty, and all of them are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The content view inflated in onCreateDialog for the info dialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel; onPrepareDialog fills
     * the view only while it is true, and it is saved so the dialog can reopen after recreation.
     */
    boolean trackInfoShowing;
    /**
     * The running metadata lookup, if any; it is cancelled in onDestroy and when the progress
     * dialog is cancelled, and cleared by showTrackInfo and clearPendingTrackInfo once a lookup
     * ends.
     */
    TrackInfoTask metadataTask;
    /**
     * The item whose info is being looked up; it is parcelled into the saved state under
     * "GettingTrackInfo", so that after recreation onCreate knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * isNewHtml compares a live stream's URI with this value, and a stream whose URI equals it
     * skips the network lookup; volatile so that a write made on another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's ScrollView; saved while the dialog shows, restored by a
     * posted scrollTo in onPrepareDialog and reset to 0 by prepareTrackInfoDialog.
     */
    int trackInfoScrollY;
    private boolean retainingInstance;
    /**
     * True keeps the share item as an always-shown action with its icon; false removes it from the
     * options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
     * and it survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * Records a request to expand the refresh action that arrived before the menu existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the playlist is built by the playlist manager rather than directly from resources;
     * it decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no specific track was requested, whichever of onServiceConnected or refreshList
     * first sees both a playlist and the service plays track 0 and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * The refresh item found in the current menu, or null when the menu has not been created or
     * the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A sound request waiting for a permission: the request code (RINGTONE_, NOTIFICATION_ or
     * ALARM_PERMISSION_REQUEST) and the row it targets, with -1 meaning none; they survive the
     * trip through the permission dialog or the system settings screen.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;


    /**
     * The track requested by the launching intent's "AutoPlayTrack" extra, -1 for none; it is
     * consumed once, by refreshList or onServiceConnected, whichever sees the service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Switches for the context-menu entries and their handlers: setting a ringtone, notification
     * sound or alarm sound, and sharing a row.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Connection for AudioService. When it connects it reconciles the two playlists, runs any
     * pending autoplay and refreshes the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder sb = (ServiceBinder) service;
            // The code below allows for a null service, so every use of audioService in this
            // callback checks it first.
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            // Called before the playlists are reconciled, so the seek bar and times reflect the
            // service as soon as it connects.
            updatePlayerUi();
            if (audioService != null) {
                // When the service is paused on this list, the blinker starts so the current time
                // flashes, matching what the Paused broadcast does.
                if (isCurrentPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    //Same list as the service has: use the service's instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means index changes made by the service
                        // are seen here without copying; the adapter is pointed at the same object
                        // so the rows follow it.
                        playlist = servicePlaylist;
                        // The same reset that playTrack makes before handing a list to the
                        // service.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    //Otherwise, if the service doesn't have a playlist - use ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    // As when the list arrives later, a requested track never interrupts playback.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not it played, so a later reconnect or list load does not
                    // replay the request.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, because the service's own modes may
            // have been what getShuffleMode and getRepeatMode fall back to.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Plays one row: the playlist's current index is set first, then the item is fetched from the
     * adapter, and only when both an item and a service exist is the list handed to the service
     * and a play intent sent with the row as TRACK_INDEX. With no service the selection still
     * moves but nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes the next updatePlayerUi pass its titleView == null test
                // and overwrite the title with the service's now-playing text for the new track.
                titleView = null;
                //Now bind to the service if not bound yet:
                if (!serviceBound) {
                    // Marked before bindService so onStart does not start a second bind while this
                    // one is pending.
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, driven by titleBlinkOn;
     * it is started when playback is paused on this list and stopped by startTitleBlink.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * The visibility the next blinker run applies: true shows the time, false hides it.
     */
    private boolean titleBlinkOn = false;

    /**
     * Stops the blinker and leaves the current time visible; it is called for the preparing,
     * playing and stopped states and when no track is shown.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the seek bar and current time from the service, then reposts itself 1000 ms later
     * while the service is playing; once playback stops it is not reposted, so the updates end. A
     * position of -1 is passed to the seek bar as is, and the time shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        //Set it all again in 1 second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection for AudioCacheService. On connect it points the service at its cache file, merges
     * in this activity's file, and then reconciles the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get its Service instance
            ServiceBinder sb = (ServiceBinder) service;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            // Order matters: the current file is set first, then mergeAndDelete is given the
            // per-activity file, and only after both does syncCacheStates read the cache.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio442520_cache.dat");
            syncCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The task reference is dropped with the service, so nothing keeps using the
            // disconnected service.
            cacheBound = false;
            cacheService = null;
            pendingTask = null;
        }
    };

    /**
     * Ids for the managed dialogs, passed to showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    static final int GET_TRACK_INFO_DIALOG_ID = 3;
    static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Cancels any lookup still running so its callback does not act on this activity after it is
     * gone, and drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores the saved info and menu
     * state, reads the autoplay request, then either starts the playlist manager or builds the
     * list from resources, and finally applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442520_activity_title);

        // With NO_ID the inflated root keeps the id its own layout gives it instead of taking one
        // from the stub; onToolbarSwatchReady later finds the bar by R.id.music_controls.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every control-bar button routes to onClick, and a button missing from the layout is
        // skipped, so layouts without some of the controls still work.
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
        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // There is no null check here: refreshList checks, but playTrack, updatePlayerUi and the
        // receivers call recyclerView.getAdapter() directly, so audio_main must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only once per instance, while it still holds -1.
        if (defaultColor == -1) {
            defaultColor = ThemeUtils.getAppNameResId(this);
        }
        // True when the info dialog was showing or a lookup was pending at save time; either one
        // keeps the stored playlist from expiring, through an expiry of 0 in the branch below.
        boolean autoplay = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoplay = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcelled item means a lookup was in progress when the state was saved.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                autoplay = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // The refresh flags come back so onCreateOptionsMenu shows the refresh item, and spins
            // it if an expansion was still running.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; it is read even on recreation, because the activity
            // keeps its launching intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so autoplay of track 0 happens only if autoPlayPending is set again after
        // this point.
        autoPlayPending = false;

        // If the manager is idle, this decides between a managed list and a resource-built list;
        // if it is loading or expanding, its broadcast will deliver the list, so nothing is
        // started here.
        if (!Audio442520_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442520_track_types,
                    R.array.Audio442520_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A managed list older than one day (DAY_IN_MILLIS, 86,400,000 ms) is given to the
                // manager as the maximum age; 0 is used while track info is involved.
                long expireMillis = DateUtils.DAY_IN_MILLIS;
                //Don't expire the tracks while the track info is being shown or fetched.
                if (trackInfoShowing || autoplay) {
                    expireMillis = 0L;
                }
                loadPlaylist(expireMillis);
            } else {
                // A plain list comes straight from the four resource arrays, tagged with this
                // class as owner and the stored modes, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = StorageLocation;
                builder = builder.fromResources(this, R.array.Audio442520_track_files,
                        R.array.Audio442520_track_titles, R.array.Audio442520_track_descriptions,
                        R.array.Audio442520_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            //Without saved state we don't know yet whether this playlist is expandable.
            if (savedInstanceState == null) {
                // Without saved state the expandable flag has not been restored, so it is worked
                // out from the same arrays, and the refresh item follows it.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442520_track_types, R.array.Audio442520_track_files);
                needRefresh = playlistExpandable;
            }
            //An expand is running, so show the refresh action spinning.
            if (Audio442520_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation of the default display when this activity is created.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take the highlight from the toolbar theme until a swatch
        // arrives.
        applyColorTheme(-1);
    }

    private int displayRotation = -1;

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView;
     * the progress dialog, when cancelled, cancels the lookup and removes itself, so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Either way out of the dialog clears the flag, so
                                // onSaveInstanceState stops reopening it.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Removing the dialog rather than just dismissing it makes the next
                        // showDialog call go through onCreateDialog again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called by the framework each time showDialog is called for a managed dialog. For the info
     * dialog it fills the view from the track fields; for the progress dialog it is what starts
     * the lookup for pendingItem, so showing that dialog is how a lookup begins.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Each of the five sections follows one rule: a non-empty value makes its heading,
            // line and text visible with the text set; a null or empty value hides all three. The
            // title instead falls back to the track_has_no_title string.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The description is the only section with a scroll position, so it is
                        // restored only when the description text is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            //Restore the scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns early here so the description's posted scroll is the last step.
                        return;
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
                return;
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // Chooses a lookup by item type: a live stream whose URI differs from lastBadHtml gets
            // a StreamMetadataTask, otherwise a stream is shown at once with an empty result; an
            // asset gets an AssetInfoTask on its file descriptor; anything else gets a
            // RemoteInfoTask on its URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoStreamCallback(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose URI matches lastBadHtml skips the network and shows title and
                    // description only.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoResultCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist's folder joined to the item URI, for
                        // example "sounds" and "a.mp3" give "sounds/a.mp3". A null or empty folder
                        // uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the pending state is cleared first, then the info dialog is
                        // shown with title and description only. Posting lets the progress
                        // dialog finish preparing before ShowTrackInfoTask removes it.
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is looked up from its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for example a dialog shown again without a request, so
            // TrackInfoFailedTask is posted.
            if (handler != null) {
                handler.post(new TrackInfoFailedTask(this));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the lookup, the info dialog, its scroll position, the track fields, the refresh flags
     * and the status text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll is read from the live view only while the dialog shows; otherwise no scroll
        // key is written and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll, then runs any pending autoplay. Autoplay happens only when the
     * service is stopped, or paused on a different list, so it never interrupts playback; without
     * a service, autoPlayTrack is kept for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio442520));
        } else {
            //Or if it's already set up:
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistEqual)) {
                    playTrack(autoPlayTrack);
                }
                //Only needed the first time.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistEqual)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount does not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        String extState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extState);
    }

    /**
     * Asks the playlist manager to load Audio442520_playlist.json if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.action.LOAD", null,
                this, Audio442520_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME",
               "Audio442520_playlist.json");
        loadIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Expands the refresh item's action view while an expansion runs; if the menu has no such item
     * yet, refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            //It wasn't set up yet, we'll do it when creating the menu if needed.
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a later menu creation does not spin.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }


    /**
     * Builds the share text for one item: the title, then the non-empty ones among album, artist
     * and year in parentheses, then the URI when hasShareableUri is true, all inside the
     * listening_to format. For example, title "Intro", album "Live", no artist and year "2001"
     * give "Intro (Live, 2001)". With no title the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        //Build the text for the current track:
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotShoutcast = shoutcast != null && shoutcast.length() > 0;
                text = item.title;
                if (gotAlbum || gotArtist || gotShoutcast) {
                    text += " (";
                    if (gotAlbum) {
                        text += album;
                        if (gotArtist) {
                            text += ", " + artist;
                        }
                        if (gotShoutcast) {
                            text += ", " + shoutcast;
                        }
                    } else {
                        if (gotArtist) {
                            text += artist;
                            if (gotShoutcast) {
                                text += ", " + shoutcast;
                            }
                        } else if (gotShoutcast) {
                            text += shoutcast;
                        }
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Syncs the controls with the service. When this list is the service's, it enables the seek
     * bar, and once prepared sets max, progress and both times and schedules progressUpdater;
     * otherwise it resets everything to "0:00" with the no_track title and redraws the rows so no
     * row stays marked.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been found yet, no status
                    // exists, or the status is the no_track placeholder, so an error or metadata
                    // text set by a broadcast is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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
                    // Starts the one-second refresh loop only while playing; progressUpdater stops
                    // reposting once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Seeking is sent only when this list is the
                // one playing, but the time text follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                //Only seek if this list is the one being played.
                                if (isCurrentPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                startTitleBlink();
                //Update the currently selected item in the list:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play or pause is visible: pause only when isPlaying is true and this list is
     * the service's list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in dimColor and SHUFFLE tints the current icon with
     * highlightColor; any other mode gets the dim icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each mode picks an icon and a tint: OFF is the repeat icon dimmed, ONE_TRACK the repeat-one
     * icon highlighted, ALL_TRACKS the repeat icon highlighted; the last setColorFilter call is
     * the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the previous one;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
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
     * True only when the service exists, this activity has a playlist, and isSamePlaylist says the
     * service's list is ours; the controls, the seek bar and the service receiver gate on it.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A null URI is never new; while lastBadHtml is null, any non-null URI is new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called with a lookup result: the pending state is cleared at once, then the handler posts
     * the display work to the main thread, which removes the progress dialog, fills the info
     * fields and shows a freshly built info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        //We no longer have a background task after the response:
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    String status = "";
                    if (result == null || result == DownloadResult.empty()) {
                        trackTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        // With a result title, the track title becomes the item title, a blank
                        // line, then the result title: "Song" and "Morning show" give "Song", two
                        // line separators, "Morning show".
                        trackTitle = result.getTitle().length() > 0 ?
                                (item.title + separator + separator + result.getTitle()) :
                                item.title;
                        // A status of 0 reads as offline; any other value reads as online.
                        String sessionStatusText = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // The status block is five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate; it is stored in trackShoutcast,
                        // which becomes the fifth section of the dialog.
                        status = sessionStatusText +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Album, artist and year are cleared, so those sections stay hidden in this
                    // dialog.
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                    trackShoutcast = status;
                    trackDescription = item.description;
                    prepareTrackInfoDialog();
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The info lookup is over: no task runs and no item waits for it.
     */
    void clearPendingTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG_ID);
        trackInfoScrollY = 0;
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Each of these setters finds its view on first use, and when the view is missing it does
     * nothing; setTitleText still records the text in statusText.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; when no TelephonyManager is returned the device is
     * treated as having one.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int nPhoneType = tm.getPhoneType();
            if (nPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }


    /**
     * These codes serve three purposes: the permission request code, the sound selector in
     * setSoundWithPermission, and the pendingSoundType value. WRITE_SETTINGS_REQUEST identifies
     * the return from the system settings screen in onActivityResult.
     */
    static final int RINGTONE_PERMISSION_REQUEST = 1;
    static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    static final int ALARM_PERMISSION_REQUEST = 3;
    static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Builds the menu for one row. Each entry's item id is the row position and its group id names
     * the action, which is how onContextItemSelected decodes the choice. Invalid positions and a
     * missing playlist give an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(PLAYLIST_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Any row can be played; the row the service is on can also be resumed or paused,
                // and stopped. Resuming is playing the paused track.
                menu.add(PLAYLIST_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_play);
                if (isCurrentPlaying() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
                    if (audioService.isPaused()) {
                        menu.add(PLAYLIST_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_resume);
                    } else {
                        menu.add(PLAYLIST_PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(PLAYLIST_STOP_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
                }
                // A remote file can be downloaded into the cache (and played when it is there), its
                // download cancelled, or its cached file deleted, by its cache state. Any track but
                // a live stream can have its saved position reset.
                if (item != null && item.isCacheable()) {
                    // Without a bound cache service, the row is judged by CacheItem.empty(), so
                    // the entries shown depend on that empty item's flags.
                    CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
                    if (cacheItem.downloaded) {
                        menu.add(PLAYLIST_DELETE_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(PLAYLIST_CANCEL_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(PLAYLIST_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(PLAYLIST_QUEUE_FOR_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (item != null && !item.type.isLiveStream()) {
                    menu.add(PLAYLIST_RESTART_GROUP_ID, position, 0, R.string.audio_context_menu_reset_position);
                }
                // Ringtone setting is offered only on devices with phone service; setSystemSound
                // checks this again.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(PLAYLIST_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(PLAYLIST_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(PLAYLIST_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(PLAYLIST_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the row and the group id the action. An id of
     * -1 or an unknown group goes to super. Each handled group returns true even when its checks
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int index = aItem.getItemId();
        if (index != -1) {
            switch (aItem.getGroupId()) {
                case PLAYLIST_TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Setting pendingItem before showDialog is required, since preparing
                            // the progress dialog is what reads it and starts the lookup.
                            pendingItem = selectedItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case PLAYLIST_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        // Writing system sounds needs the write-settings grant first; without it,
                        // an explanation dialog leads to the system screen and onActivityResult
                        // resumes the request.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case PLAYLIST_NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case PLAYLIST_ALARM_SOUND_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                // Sends plain text through ACTION_SEND; buildNowPlayingText wraps even an empty
                // text in the listening_to format.
                case PLAYLIST_SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeUtils.getAppName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio442520.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio442520.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download then play: a PendingIntent carries a play request for this row,
                // together with a second PendingIntent that reloads Audio442520_playlist.json, so
                // the service can play the track once the cache has it. Each PendingIntent gets
                // its own code from RequestCodes.next(), because PendingIntents whose intents
                // differ only in extras and share a request code are matched as the same one.
                case PLAYLIST_DOWNLOAD_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            int playRequestCode = RequestCodes.next();
                            Playlist listForEvent = this.playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev391844.app835828.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                            if (listForEvent != null) {
                                playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_ID", listForEvent.id);
                            }
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio442520_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio442520_PlaylistManager.createLoadIntent(Audio442520.this,
                                    "Audio442520_playlist.json");
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistIntent);
                            PendingIntent playTrackIntent = PendingIntent.getService(Audio442520.this,
                                    playRequestCode, playIntent, 0);
                            if (playTrackIntent != null) {
                                // The same download is reached in two ways: a direct call when
                                // bound, or a DOWNLOAD intent that starts the cache service when
                                // not.
                                if (cacheService != null) {
                                    //Bound to the cache service: call it directly.
                                    cacheService.download(selectedItem.uri,
                                            false, true, playTrackIntent);
                                } else {
                                    //Not bound: start the cache service with an intent.
                                    Intent downloadIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI",
                                            selectedItem.uri);
                                    //Play it once downloaded.
                                    downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT",
                                            playTrackIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio442520.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without playing; an unbound cache service is started with
                // AUTOPLAY false.
                case PLAYLIST_QUEUE_FOR_DOWNLOAD_GROUP_ID: {
                    if (this.playlist == null) {
                        break;
                    }
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service; with no service nothing happens.
                case PLAYLIST_CANCEL_DOWNLOAD_GROUP_ID: {
                    if (this.playlist == null || cacheService == null) {
                        break;
                    }
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                }
                // Deletes the cached file, through the bound service or by starting it with a
                // DELETE intent.
                case PLAYLIST_DELETE_GROUP_ID: {
                    if (this.playlist == null) {
                        break;
                    }
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem == null) {
                        break;
                    }
                    if (cacheService == null) {
                        Intent intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI",
                                selectedItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteCache(selectedItem.uri);
                    }
                    break;
                }
                // Both groups fall through to a plain play of the row.
                case PLAYLIST_PLAY_AND_DOWNLOAD_GROUP_ID:
                case PLAYLIST_PLAY_GROUP_ID:
                    //Play the selected item:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when this list is the service's and the row is its
                // current track, so an entry on a stale row does nothing.
                case PLAYLIST_PAUSE_GROUP_ID:
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (this.playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case PLAYLIST_STOP_GROUP_ID:
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (this.playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Resets a track's saved position to 0. The current track on the playing list is
                // also sought to 0 in the service; any other track only has its cache progress
                // reset, which needs the bound cache service. The rows are redrawn when anything
                // changed.
                case PLAYLIST_RESTART_GROUP_ID:
                    if (audioService != null && this.playlist != null) {
                        boolean listChanged = false;
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            listChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(index), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(aItem);
            }
        } else {
            return super.onContextItemSelected(aItem);
        }
        return true;
    }

    /**
     * Before API 23 (M) no runtime grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows share as an always-visible action, or removes it, and keeps the refresh item only for
     * managed lists, spinning it at once if a request arrived while the menu did not exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The content ad is loaded again whenever the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL counts as on, and an unknown repeat mode checks off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Initialize the Shuffle Mode options menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                int selectedShuffleItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedShuffleItem = R.id.shuffle_mode_off;
                } else {
                    selectedShuffleItem = R.id.shuffle_mode_on;
                }
                MenuItem selectedShuffleMenuItem = shuffleSubMenu.findItem(selectedShuffleItem);
                if (selectedShuffleMenuItem != null) {
                    selectedShuffleMenuItem.setChecked(true);
                }
            }
        }
        // Initialize the Repeat Mode options menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                int selectedRepeatItem;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        selectedRepeatItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        selectedRepeatItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedRepeatItem = R.id.repeat_mode_single;
                        break;
                    default:
                        selectedRepeatItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedRepeatMenuItem = repeatSubMenu.findItem(selectedRepeatItem);
                if (selectedRepeatMenuItem != null) {
                    selectedRepeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * Handles the options items. Repeat choices need a playlist; shuffle choices leave handled
     * false, so super.onOptionsItemSelected is still called for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll is saved first so restoreListScroll can bring the list back to it once
            // the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers the service's now-playing text, with the current item's URI appended when
            // shareable; without a prepared service it falls back to this list's current item, and
            // with no text at all to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = this.playlist.getCurrentItem();
                        text = this.buildNowPlayingText(item1);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeUtils.getAppName(this, defaultColor));
                }
                Intent mShareIntent = new Intent(Intent.ACTION_SEND);
                mShareIntent.setType("text/plain");
                mShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(mShareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The stored mode comes first. loadRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and default fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currentMode = loadRepeatMode();
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentMode = audioService.getRepeatMode();
            } else {
                currentMode = REPEAT_MODE_DEFAULT;
            }
        }
        return currentMode;
    }

    /**
     * Same order as getRepeatMode: the stored mode, which defaults to SEQUENTIAL, then the
     * playlist's, the service's, and finally PLAYLIST_MODE_DEFAULT.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentMode = loadShuffleMode();
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = PLAYLIST_MODE_DEFAULT;
            }
        }
        return currentMode;
    }

    /**
     * Sets the mode on both playlists and shuffles ours when turning shuffle on. The service's
     * list is shuffled only when hasSameOrder says it does not already match ours. The mode name
     * is committed synchronously to preferences and the toast is optional.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through its setter, our playlist through its field, and the mode name is
     * committed to the same preferences that loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, which
     * saveListState writes.
     */
    private void restoreListScroll() {
        //Get the saved list scroll position if we have it:
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION),
     * together with the player state name and current track of our playlist.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            //Save the current list and track index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent, so the service finds it when it handles the intent.
     */
    private void savePlaylist() {
        //Save the list through the playlist manager:
        Intent saveIntent = new Intent("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.action.SAVE", null,
                this, Audio442520_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME",
                "Audio442520_playlist.json");
        Audio442520_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For managed lists, the manager's stored status decides what happens on return: EXPANDED
     * expands again, SAVED reloads with a one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio442520_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }



    /**
     * Records the request, then explains why the write-settings grant is needed. OK opens the
     * system screen for this package and onActivityResult picks up from there; any other button or
     * a cancel clears the request.
     */
    private void requestSettingsPermission(int aRequestType, int position) {
        pendingSoundType = aRequestType;
        pendingTrackIndex = position;
        String alertMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(alertMessage, listener, cancelListener);
    }

    /**
     * Explains the storage permission; OK requests it with pendingSoundType as the request code,
     * which setSoundWithPermission set beforehand, and any other answer clears the request.
     */
    private void requestSoundPermission(int aPermissionRequest, int position) {
        String alertMessage = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio442520.this,
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingSoundType);
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(alertMessage, listener, cancelListener);
    }



    /**
     * Records the request, then checks the storage permission. Without it, either an explanation
     * dialog or a direct request is shown, with the sound code as the request code; with it, the
     * code is mapped to a RingtoneManager type, the sound is set and the request is cleared.
     */
    private void setSoundWithPermission(int aSoundType, int position) {
        pendingSoundType = aSoundType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestSoundPermission(aSoundType, position);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        aSoundType);
            }
        } else {
            switch (aSoundType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Refuses with a toast, in order, when external storage is not mounted, there is no playlist,
     * the row is invalid, the track is a live stream, or a ringtone is asked for without phone
     * service; otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setSystemSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An empty grant array means the request was cancelled. Each sound code sets the sound only
     * when granted, and the pending request is cleared after any response, including codes handled
     * by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        //always clear the pending actions after a response.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons, so its which argument tells OK from cancel.
     */
    private void showPermissionDialog(String alertMessage,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(alertMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * On return from the settings screen the grant is checked again; when granted, the stored
     * request goes back through setSoundWithPermission, which may still ask for storage
     * permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Binds both services unless already bound or binding, registers any receiver that is not
     * registered, then updates the controls, which show the no-track state until the service
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop unbinds, so neither this method nor playTrack
        // starts a second bind while one is pending.
        if (!serviceBound && !serviceBinding) {
            //Bind to AudioService
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev391844.app835828.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev391844.app835828.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves a managed list unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters all four receivers and drops cached views; onStart
     * redoes each step.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio442520_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Created with the activity, so the posted track-info work runs on the thread that created it.
     */
    private final Handler handler = new Handler();
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Dispatches control-bar clicks. Play sends our current index, or 0 without a playlist, to the
     * service; previous and next go to the service when this list is playing, and otherwise only
     * move our own selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheBound;

    /**
     * Both colors are replaced by applyColorTheme, which onCreate calls, before the indicators are
     * tinted with them.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    private Toast toast = null;

    /**
     * The parameter shadows the field. A value of -1 takes the primary color of the toolbar theme,
     * keeping the previous highlight when no theme attribute resolves. The dim color is the
     * theme's secondary color derived from the highlight, or the highlight itself, and the
     * buttons, times and title are then tinted with these two colors.
     */
    private void applyColorTheme(int highlightColor) {
        if (highlightColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.highlightColor = highlightColor;
            }
        } else {
            this.highlightColor = highlightColor;
        }
        dimColor = this.highlightColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.highlightColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
        ImageView imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
    }

    /**
     * Keys and defaults for the modes stored in the preferences returned by getPrefs.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final Playlist.ShuffleMode PLAYLIST_MODE_DEFAULT = Playlist.ShuffleMode.SEQUENTIAL;
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final Playlist.RepeatMode REPEAT_MODE_DEFAULT = Playlist.RepeatMode.OFF;

    /**
     * OFF is the default when nothing is stored; a stored name must match a RepeatMode constant,
     * because valueOf throws IllegalArgumentException otherwise.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode currentMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            currentMode = Playlist.RepeatMode.valueOf(name);
        }
        return currentMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode currentMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            currentMode = Playlist.ShuffleMode.valueOf(name);
        }
        return currentMode;
    }

    /**
     * The named preferences file holding the shuffle and repeat modes; the list scroll uses
     * getPreferences instead, a separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev391844.app835828.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the file the service
     * maps it to exists.
     */
    private boolean activityFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands a newly loaded list to the service. When the service holds a different object for a
     * different list, nothing changes. When it is the same list, the service's current track is
     * located in the new list and the player state copied. When the service has no list, the new
     * one is handed over without a state.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //Keep the track the service is on selected in the new list.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is still the service's
                    // current item; otherwise the new list is searched by item and then by URI.
                    // For example, stale index 4 with the track now found at 2 selects 2.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(currentItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Group ids name the context-menu actions while item ids carry the row, so the values must
     * stay distinct from one another.
     */
    private static final int PLAYLIST_RINGTONE_GROUP_ID = 1;
    private static final int PLAYLIST_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int PLAYLIST_ALARM_SOUND_GROUP_ID = 3;
    private static final int PLAYLIST_SHARE_GROUP_ID = 4;
    private static final int PLAYLIST_TRACK_INFO_GROUP_ID = 6;
    private static final int PLAYLIST_DOWNLOAD_GROUP_ID = 11;
    private static final int PLAYLIST_QUEUE_FOR_DOWNLOAD_GROUP_ID = 12;
    private static final int PLAYLIST_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAYLIST_PLAY_AND_DOWNLOAD_GROUP_ID = 14;
    private static final int PLAYLIST_PLAY_GROUP_ID = 15;
    private static final int PLAYLIST_PAUSE_GROUP_ID = 16;
    private static final int PLAYLIST_STOP_GROUP_ID = 17;
    private static final int PLAYLIST_RESTART_GROUP_ID = 18;
    private static final int PLAYLIST_DELETE_GROUP_ID = 19;

    /**
     * Name given to the playlist builder both in onCreate and in expandPlaylist.
     */
    private static final String StorageLocation = "Audio442520/playlist_835828_391844_442520";

    /**
     * Reconciles the cache state of each playlist row in the background and returns a Boolean
     * saying whether anything changed; onPostExecute then redraws the rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio442520 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * True when the path the cache maps the value to exists; null or empty values are false.
         */
        private boolean fileExists(AudioCacheService cache, String uri) {
            return uri != null && uri.length() > 0
                    && new File(cache.getFilePath(uri)).exists();
        }

        @Override
        protected final Object doInBackground(Object[] aDummy) {
            // The activity's fields are read once at the start of the run, so a field replaced
            // later does not affect a run in progress.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean result = false;
            if (playlist != null && cache != null) {
                //Check the status of every item against the items in the cache.
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();
                if (player != null) {
                    // editsItem is true when the service is playing this list; otherwise current
                    // is AudioItem.empty(), so itemIsCurrent is false for every row.
                    boolean editsItem =
                            playlist.isSamePlaylist(
                                    player.getPlaylist());
                    AudioItem current = editsItem ?
                            player.getCurrentItem() :
                            AudioItem.empty();
                    int length = playlist.size();
                    // The loop checks isCancelled on each step, so syncCacheStates can stop it
                    // part way.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean itemIsCurrent = item.isSameTrack(current);
                        if (cache.isInCache(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);

                            // A cached item keeps its flag only when storage is available and
                            // its file exists. Otherwise the flag is cleared.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && fileExists(cache, cacheItem.fileName))) {
                                    cache.setFlag(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && fileExists(cache, cacheItem.fileName)) {
                                    cache.setFlag(uri, true);
                                } else {
                                    cache.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are re-queued only when downloads are allowed,
                            // and only if downloadable and not live streams.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() &&
                                        !item.type.isLiveStream()) {
                                    cache.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) && (!editsItem || !itemIsCurrent)) {
                                //Only the service's current item may be playing or streaming.
                                cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The service's current row is marked STREAMING, PLAYING or PAUSED from
                        // the player; in any other player state the row is skipped without
                        // counting as a change.
                        if (editsItem && itemIsCurrent) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (player.isPaused()) {
                                cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without a player, only the downloaded checks run; queued and playing states
                    // are left as they are.
                    int length = playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cache.isInCache(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);

                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && fileExists(cache, cacheItem.fileName))) {
                                    cache.setFlag(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && fileExists(cache, cacheItem.fileName)) {
                                    cache.setFlag(uri, true);
                                } else {
                                    cache.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object aChanged) {
            Boolean changed = (Boolean) aChanged;
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null) {
                //Update the UI so the user can see the change:
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Brings the rows' cache states up to date in the background; a run still going is cancelled.
     */
    private void syncCacheStates() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A new task is made on each call, since an AsyncTask can be executed only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Builds an empty playlist with the name, modes and owner, hands it to the manager through its
     * static slot, then sends EXPAND with the four resource array ids, the file name and
     * SAVE_AFTER_EXPANDING set. The refresh action spins until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio442520_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = StorageLocation;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio442520_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442520_track_files);
        expandIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442520_track_titles);
        expandIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442520_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442520_track_types);
        expandIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME",
                "Audio442520_playlist.json");
        expandIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces ours, takes the stored
     * modes, is merged into the service and shown; a missing list triggers an expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before our list is replaced: false when there is no service or its
                // list is a different one, true when its list is ours or it has none.
                boolean serviceListIsCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceListIsCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio442520_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    //Apply user's shuffle and repeat mode preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (serviceListIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isCurrentPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceListIsCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceListIsCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio442520_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceListIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops after an expansion even when the manager returned no list.
                hideRefreshAction();
            } else if ("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //Nothing to do.
            } else if ("com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise.
                    PlaylistStatus value = PlaylistStatus.valueOf(playlistStatus);
                    switch (value) {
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
     * Reacts to cache broadcasts: a loaded cache file starts a reconciliation, an error shows its
     * message, and any action other than LOADED redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded cache file is checked against the list; any other change redraws the rows,
            // which show each track's cache state. A failed download is reported.
            if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED".equals(action)) {
                syncCacheStates();
                return;
            }
            if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (error != null) {
                    showToast(error);
                }
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts; every one is ignored unless this list is
     * the service's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            }
            if ("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must name a PlaybackState constant.
                // valueOf throws on null or an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(currentState);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change marks the playing track in the cache and redraws the list so
                // the row markers follow the service's state.
                syncCacheStates();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Applied only when the seek bar has been found; the position defaults to 0 when the
            // extra is absent.
            if ("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev391844.app835828.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An empty or missing text becomes the no_track placeholder; once playback has
            // stopped, a non-empty text blanks the title instead of replacing it.
            if ("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String metadata = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT");
                if (metadata == null || metadata.length() == 0) {
                    metadata = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    //Don't overwrite the title once playback has stopped.
                    metadata = "";
                }
                setTitleText(metadata);

                return;
            }
            // A new track changes which row counts as current, so the cache states are reconciled
            // again.
            if ("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED".equals(action)) {
                syncCacheStates();
                return;
            }
            // Errors from the service replace the title text.
            if ("com.mivorio.dev391844.app835828.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev391844.app835828.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
