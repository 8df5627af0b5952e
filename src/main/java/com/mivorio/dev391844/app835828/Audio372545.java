/*
 * Shows one audio playlist as a scrolling list under a set of player controls, and drives a bound
 * playback service, a bound cache service and a playlist-manager service from that list. The
 * playlist is built from resource arrays. When those arrays mark it as expandable, the manager
 * instead loads it from, or expands it into, a saved JSON file, and replies with local broadcasts
 * that swap in the result and hand it to the playback service. Both bindings and four
 * local-broadcast receivers are set up in onStart and torn down in onStop. Most control and
 * broadcast handling acts only while the service's playlist is the same playlist as
 * currentPlaylist. Shuffle and repeat modes are stored in shared preferences and copied onto both
 * playlists, and a per-row context menu offers playback, cache, position-reset, track-info, share
 * and ringtone actions.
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

/**
 * Serves as the click listener for the control buttons. Through refreshList it is also the
 * adapter's row-click handler and context-menu creator, so row taps and menu choices all end in
 * playTrack, the cache service or the ringtone flow.
 */
public class Audio372545 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuCreator {

    /**
     * -1 means not yet set. onCreate fills it from ThemeUtils.getAppNameResId, and the share paths
     * pass it to ThemeUtils.getAppName for the fallback text used when no track text can be built.
     */
    int themeColor = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. Together with
     * bindPending it keeps onStart and playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * Taken from the binder's serviceRef when the connection comes up and nulled only in
     * onDestroy, so uses throughout are guarded by null checks.
     */
    private AudioService audioService;
    /**
     * Set and cleared together with cacheBound by cacheConnection and onStop. When it is null,
     * most context-menu cache actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * creates and registers one only when it is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one sync runs at a time, because syncCache cancels the previous task before starting
     * another and onStop cancels the last one.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean enableFlag = true;
    private AudioCacheController cacheController;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. onServiceConnected can replace it with the service's own
     * instance, and PlaylistManagerReceiver with the manager's loaded playlist; each time, the
     * adapter is repointed to the new object.
     */
    private Playlist currentPlaylist;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing and saved in
     * the instance state. Several places compare it with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The ringtone request waiting on the write-settings screen or on the storage-permission
     * prompt, with -1 in both fields meaning none. The grant, denial and cancel paths reset both
     * to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Dialog id of the indeterminate progress dialog shown while track info is fetched; the info
     * dialog itself uses id 2.
     */
    private final static int STREAM_METADATA_TASK = 3;

    /**
     * Tints for enabled and disabled controls. applyThemeColors replaces both from the toolbar
     * theme or the action-bar colour, and the indicator methods read them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int swatchColor;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not request a
     * connection that is still on its way.
     */
    private boolean bindPending = false;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected,
     * so a group whose flag is false is neither offered nor acted on.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    /**
     * True while the track-info dialog (id 2) is meant to be open. Its OK and cancel listeners
     * clear it, and it is saved so a recreated activity can refill the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    private boolean showShareAction = true;
    /**
     * Created with the activity and bound to the looper of the thread that constructs it, so
     * runnables posted from the track-info callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the share text for one item. With a title, any non-empty album, artist and year are
     * joined in parentheses in that order: title Song, album A, no artist and year 1999 give Song
     * (A, 1999), and with none of the three it is just the title. A shareable uri is added after a
     * space. Without a title the uri stands alone. The result is always wrapped in the
     * listening_to string, even when it is empty.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            result += artist;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else if (hasYear) {
                            result += year;
                        }
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this activity's playlist before the play intent is
                    // sent, so the index in the intent refers to the list shown here.
                    audioService.setPlaylist(currentPlaylist);
                    // startPosition is reset before every play started from this screen. The
                    // playlist's current index, or 0 when there is none, becomes the track to
                    // start.
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next are sent to the service only when it plays this playlist.
                // Otherwise the shown playlist's index moves without starting playback and the
                // rows are redrawn to show the new current row. With no playlist at all, an error
                // toast appears.
                if (isCurrentPlaylistActive()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step stores the mode and
                // shows a toast naming it.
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
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with activeColor. SEQUENTIAL, and any other mode
     * through the default label that falls into it, restores the plain shuffle icon tinted with
     * inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS end with activeColor and OFF with inactiveColor, each with its own
     * icon. The colour chosen in the switch is applied once after it with SRC_IN.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    color = activeColor;
                    break;
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the shown playlist to index, then asks the service to play that row. The item comes
     * from the adapter, so when the adapter or its item is missing, or the service is not
     * connected, only the local index moves. When the service is not bound, the same play intent
     * is used to bind it and onServiceConnected redraws the controls; otherwise they are redrawn
     * at once.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the mode on both the shown playlist and the service's playlist and shuffles the shown
     * one for SHUFFLE. The service's playlist is reshuffled only when hasSameOrder reports that
     * its order differs from the shown one's, or when no playlist is shown. The mode is then
     * drawn, stored and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!playlist.hasSameOrder(currentPlaylist)) {
                        playlist.shuffle();
                    }
                } else {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored as the enum name under PLAYLIST_MODE, which loadShuffleModePref turns back into a
        // mode with valueOf. commit writes synchronously before the toast is shown.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode for repeat: the service is told through
     * setRepeatMode, the shown playlist is set directly, and the name is stored under REPEAT_MODE
     * for loadRepeatModePref. Menu choices pass a null message, so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Null or empty messages are skipped, which also covers a cache error broadcast that carries
     * no message text.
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
     * Records the text in statusText even when the view is not found, and looks the view up only
     * when no reference is held; playTrack and onStop drop that reference.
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

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns the lowercased name with an _event suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Toggles the current time view on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Starts false, so the first tick hides the time and the next shows it. The state flips
        // only when the view exists.
        private boolean on = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
                on = !on;
            }
        }
    });

    /**
     * Stops the blinker and leaves the time visible, so a stop during an invisible tick does not
     * leave it hidden. Nothing happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connection, the service is adopted and the controls are redrawn, and the time starts
     * blinking if the service is paused on this playlist. The two playlists are then reconciled,
     * any pending auto-play is honoured, and the mode indicators are repainted.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result of get() is null-checked
            // wherever it is used below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this activity's playlist.
                    // startPosition is reset and the service is readied for the next play.
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // When the service already holds the same playlist, its instance replaces
                        // the shown one, so both share one current index and player state, and the
                        // adapter is pointed at it. A different playlist in the service is left
                        // alone.
                        if (currentPlaylist.isSamePlaylist(playlist)) {
                            currentPlaylist = playlist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        // As when the list arrives later, a requested track never interrupts playback.
                        if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        // The requested track is cleared whether or not it was played, so it is
                        // acted on only once.
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else {
                        if (autoPlayFirst) {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }
                }
            }
            // Indicators are repainted only after the playlists are reconciled, because
            // getShuffleMode and getRepeatMode can fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the current cache file is chosen, the second file name is
     * passed to mergeAndDelete, and a sync brings the rows' cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio372545_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
            cacheController = null;
        }
    };

    /**
     * Refreshes the seek bar and the time once a second. It reschedules itself through the seek
     * bar only while the service reports playing, so it stops by itself after a pause or stop, and
     * refreshPlaybackUi starts it again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Content of the track-info dialog: scroll offset, title, album, artist, year, stream
     * statistics text and description. All are saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private View infoView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu request until the
     * lookup ends or is cancelled, and it is saved so a recreated activity knows a lookup was
     * under way.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the statistics fetch in onPrepareDialog.
     */
    volatile String lastBadHtml;

    /**
     * Pins the share action to the toolbar or removes it. The refresh item is kept only when
     * needRefresh is true; its reference lets startRefreshProgress expand it, and a start
     * requested before the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current mode. Any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleCheckItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleCheckItem != null) {
                    shuffleCheckItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatCheckItem = repeatSubMenu.findItem(itemId);
                if (repeatCheckItem != null) {
                    repeatCheckItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; any choice not marked handled here is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent miniIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(miniIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices act only when a playlist is shown.
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // When the service has a prepared track, the share text comes from it: the now-playing
            // text unless it is no_track, plus the current item's shareable uri. For example,
            // now-playing Song gives listening_to(Song) followed by a space and the uri. Otherwise
            // the text comes from the shown playlist's current item, and if it is still empty it
            // names the app.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildListeningText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String appTitle = ThemeUtils.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen in order. It inflates the controls, wires the buttons, sets up the list,
     * restores saved state and reads the auto-play request. It then either starts a playlist load
     * or builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio372545_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if inflation
        // yields no view.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine appropriate theme color
        if (themeColor == -1) {
            themeColor = ThemeUtils.getAppNameResId(this);
        }

        // Restore saved instance if one exists
        boolean gettingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState under the same keys; a saved pending
        // item means a track-info lookup was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Retrieve activity intent to see how we were invoked
        Intent intent = getIntent();
        // AutoPlayTrack names a row to start once both the playlist and the service are ready,
        // with -1 meaning none.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set up the current playlist
        autoPlayFirst = false;
        // When the manager is neither loading nor expanding, an expandable playlist is loaded from
        // its saved file. The maximum age is zero while track info is shown or being fetched, and
        // one day otherwise. A playlist that is not expandable is built straight from the resource
        // arrays and shown.
        if (!Audio372545_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio372545_track_types,
                    R.array.Audio372545_track_files);
            if (playlistExpandable) {
                // Playlist might need expanding
                needRefresh = true;
                // Load playlist ahead of onStart()
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS; // Expire after 1 day
                startLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio372545/playlist_835828_391844_372545";
                builder = builder.fromResources(this, R.array.Audio372545_track_files, R.array.Audio372545_track_titles,
                        R.array.Audio372545_track_descriptions, R.array.Audio372545_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, since a
            // restored state already carries them. The refresh progress is shown if an expansion
            // is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio372545_track_types,
                        R.array.Audio372545_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio372545_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* To get the ad to show up */
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback service with a START intent unless it is bound or a bind is pending, then
     * binds the cache service and registers the four receivers. Finally it redraws the controls
     * from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev391844.app835828.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and unregisters every receiver. Cached views
     * are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio372545_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        stopRefreshProgress();
    }

    /**
     * Cancels a running info lookup and drops the pending item and the service reference before
     * the superclass is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return to an expandable playlist, an EXPANDED status starts another expansion, and a
     * SAVED status starts a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio372545_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Keys match those read in onCreate, including LastBad7Html. The scroll offset is taken from
     * the dialog's scroll view only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The gate for most playback UI: true only with a bound service whose playlist is the same
     * playlist as the one shown.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Redraws the controls from the service. While it plays this playlist, the seek bar is
     * enabled, sized to the duration and set to the position; the times and possibly the title are
     * updated, and the updater is scheduled if playing. Otherwise the controls are reset to the
     * idle state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only if the view has not been looked up,
                    // nothing has been shown yet, or no_track is shown, so other text already on
                    // screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String pos_string = "0:00";
                    // A position or duration of -1 is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        pos_string = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(pos_string);
                    int dur = audioService.getDuration();
                    String dur_string = "0:00";
                    if (dur != -1) {
                        dur_string = TimeFormatter.format(dur);
                    }
                    setTotalTime(dur_string);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging seeks only while this playlist is still the service's, but the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. A true argument, which is also passed while preparing,
     * counts only when the service plays this playlist, so playback of another playlist still
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean playingOrPreparing) {
        boolean playing = playingOrPreparing;
        if (playing) {
            playing = isCurrentPlaylistActive();
        }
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

    /**
     * Item ids carry the row index and group ids carry the action, as set in
     * onCreateItemContextMenu. Handled groups return true even when a precondition, such as a
     * missing playlist, stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case 1:
                if (showRingtoneItem) {
                    // Groups 1 to 3 first need permission to write system settings.
                    // requestWriteSettings stores the request, and onActivityResult resumes it.
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, position);
                    } else {
                        requestRingtoneSet(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, position);
                    } else {
                        requestRingtoneSet(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, position);
                    } else {
                        requestRingtoneSet(3, position);
                    }
                }
                break;
            case 4:
                if (showShareItem) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null) {
                            String text = buildListeningText(item1);
                            if (text.length() == 0) {
                                String appTitle = ThemeUtils.getAppName(this, themeColor);
                                text = getString(R.string.listening_to, appTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // The item is stored as pendingItem before the progress dialog is shown, because
            // onPrepareDialog reads it for that dialog to start the lookup.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        pendingItem = item1;
                        showDialog(STREAM_METADATA_TASK);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        // Only cacheable items that are not live streams are downloaded.
                        if (item1.isCacheable() && !item1.type.isLiveStream()) {
                            Intent downloadIntent = null;

                            // Pending intent that plays the track once its download is complete
                            int pendingRequestCode = RequestCodes.next();
                            // Builds a pending intent that plays this row once it is downloaded.
                            // It carries the row index, playlist id, manager prefix and title,
                            // plus a nested pending intent that reloads the playlist from its JSON
                            // file. Each pending intent gets its own request code from
                            // RequestCodes.next, so a later one does not match and reuse an
                            // earlier one.
                            Playlist playlist = currentPlaylist;
                            String trackTitle = item1.title;
                            Intent startTrackIntent = new Intent("com.mivorio.dev391844.app835828.audio.action.PLAY", null,
                                    this, AudioService.class);
                            startTrackIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", position);
                            startTrackIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                startTrackIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_ID", playlist.id);
                            }
                            startTrackIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX", Audio372545_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                startTrackIntent.putExtra("com.mivorio.dev391844.app835828.extra.TITLE", trackTitle);
                            }
                            Intent playlistLoadIntent = Audio372545_PlaylistManager.createLoadIntent(this, "Audio372545_playlist.json");
                            startTrackIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent startTrackRequest = PendingIntent.getService(this, pendingRequestCode,
                                    startTrackIntent, 0);

                            if (startTrackRequest != null) {
                                // A bound cache service takes the download directly. Otherwise the
                                // same request goes to AudioCacheService as a DOWNLOAD intent with
                                // autoplay on and the play request attached.
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true, startTrackRequest);
                                } else {
                                    downloadIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT", startTrackRequest);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without playing it, through the bound service or a DOWNLOAD intent
            // with autoplay off.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        if (item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item1.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            // Play and resume both go through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is on, and only when the service
            // plays this playlist.
            case 16:
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                    if (currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent miniIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(miniIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                    if (currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent miniIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(miniIntent);
                    }
                }
                break;

            // Resets the saved position to 0. For the row the service is on, the player also seeks
            // to 0. For other rows only the cache service's stored progress is reset, which needs
            // the cache service bound.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, either directly or through a DELETE intent.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item1.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Hands the given playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist playlist) {
        // If the service holds no playlist, it simply takes the new one. If it holds a different
        // object that is the same playlist, the new list's index is set to the service's track.
        // That track is the service playlist's index when its item matches the service's current
        // item; otherwise the current item is found in the new list by indexOf, then by uri. For
        // example, a track at index 4 in the service that sits at 2 in the new list sets the new
        // index to 2.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != currentPlaylist) {
                    // When the service plays a playlist that does not match this one, the method
                    // returns here. The service keeps its own playlist and startPosition is left
                    // untouched.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new list before it is handed over.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles replies from the playlist manager. A loaded or expanded playlist replaces the shown
     * one, takes the stored modes and goes to the service. A failed load falls back to expanding,
     * and an expansion error stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service with the
                // old list. It is true when the service has no playlist or holds this one, and it
                // can only be true when audioService is non-null, which the later setPlaylist call
                // relies on.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    wasPlaying = (playlist == null || playlist.isSamePlaylist(currentPlaylist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result is read from the manager's static slot; a null result leaves the
                // screen as it was.
                Playlist loaded = Audio372545_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    currentPlaylist = loaded;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back right away; the expansion request already
                    // asked the manager to save afterwards.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    wasPlaying = (playlist == null || playlist.isSamePlaylist(currentPlaylist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio372545_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    currentPlaylist = loaded;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops whether or not an expanded playlist was available.
                stopRefreshProgress();
            } else if ("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            } else if ("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Playback broadcasts are ignored unless the service plays the shown playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistActive()) {
                if ("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
                    // valueOf throws on an unknown state name, and a missing state extra makes it
                    // throw NullPointerException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing shows the title and the pause button and zeroes the position.
                        // Playing redraws everything, which also restarts the progress updater.
                        // Paused shows play and blinks the time. Stopped zeroes the position and
                        // clears the title unless it already reads no_track.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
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
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, since which row looks current or
                    // playing may have changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The rows' cache states follow the playing track.
                    syncCache();
                } else if ("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar only once it has been looked up.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev391844.app835828.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped, a non-empty text
                    // is blanked when the title shows anything other than no_track.
                    String text = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED".equals(action)) {
                    syncCache();
                } else if ("com.mivorio.dev391844.app835828.broadcast.ERROR".equals(action)) {

                    // An error message replaces the title; a broadcast without one leaves the
                    // title as it is.
                    String text = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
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

    /**
     * Whether the resource arrays mark the playlist as expandable. If so, the playlist is loaded,
     * expanded and saved through the manager; otherwise it is built directly from resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    /**
     * Adds one entry per available action, each with the row index as item id and an action code
     * as group id, and onContextItemSelected switches on those codes. Nothing is added for an
     * invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Any row can be played; the row the service is on can also be resumed or paused, and
            // stopped.
            menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
            // A paused service gets a resume entry and any other non-stopped state gets pause,
            // both alongside stop.
            if (isCurrentPlaylistActive() && currentPlaylist.isCurrentIndex(index) && !audioService.isStopped()) {
                if (audioService.isPaused()) {
                    menu.add(15, index, Menu.NONE, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                }
                menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // A remote file can be downloaded into the cache (and played when it is there), its
            // download cancelled, or its cached file deleted, by its cache state.
            if (item != null && item.isCacheable()) {
                // With the cache service unbound, an empty CacheItem stands in for the row's cache
                // state.
                CacheItem cached = (cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
                if (cached.downloaded) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
            // Position reset is offered only for items that are not live streams.
            if (item != null && !item.type.isLiveStream()) {
                menu.add(18, index, Menu.NONE, R.string.audio_context_menu_reset_position);
            }
            // The ringtone entry also needs telephony.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The toolbar refresh item, or null when the menu has not been built or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a start request made before refreshItem existed, so onCreateOptionsMenu can carry
     * it out.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item belongs in the menu; it is saved across recreation.
     */
    private boolean needRefresh;

    private void expandPlaylist() {
        // Ask Audio372545_PlaylistManager to expand the playlist and save it afterwards
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio372545_PlaylistManager.class);
        // A playlist built without resource arrays is put in the manager's static slot before
        // EXPAND is sent. The request names the resource arrays to expand from and the file to
        // save into. The reply arrives as PLAYLIST_EXPANDED or ERROR, and either stops the
        // progress started here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio372545/playlist_835828_391844_372545";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist replacement = builder.build();
        Audio372545_PlaylistManager.setLoadedPlaylist(replacement);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372545_track_files);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372545_track_titles);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372545_track_descriptions);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372545_track_types);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio372545_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Expands the refresh item as a busy indicator, or defers that until the menu exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
     * The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void startLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.action.LOAD", null,
                this, Audio372545_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio372545_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static loaded-playlist slot, not through the
     * intent, so the slot is set before the SAVE request goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio372545.PlaylistManager.action.SAVE", null,
                this, Audio372545_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio372545_playlist.json");
        Audio372545_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise repoints it, then scrolls to the saved
     * list position. With a bound service it plays a requested row, or the first row. The return
     * in the last branch keeps autoPlayFirst unchanged when nothing was requested. autoPlayTrack
     * is cleared only with a bound service and a playlist; otherwise onServiceConnected acts on
     * it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio372545));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() && !same).
                // A paused service on the same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * All mode preferences share this private file; setRepeatMode and setShuffleMode write its two
     * keys.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev391844.app835828.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode. loadRepeatModePref already returns OFF when the key is absent, so
     * the playlist, then the service, then OFF are used only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for shuffle, with SEQUENTIAL as both the preference default and the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences pref = getModePreferences();
        Playlist.RepeatMode repeatMode = null;
        if (pref != null) {
            // valueOf throws if the stored string is not a RepeatMode name; setRepeatMode writes
            // only name() values.
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences pref = getModePreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads listIndex from this activity's own preferences, using 0 when it is absent, and scrolls
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index. onPause and the refresh menu item call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int autoPlayTrack = -1;

    private static boolean isExternalStorageMounted() {
        boolean mounted = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        return mounted;
    }

    /**
     * Assumes telephony when no TelephonyManager is available; otherwise any phone type other than
     * NONE counts.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            has = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return has;
    }

    /**
     * Below API 23 (Android 6.0, M), writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then asks the user to open the write-settings screen for this package.
     * OK launches that screen with request code 50, which onActivityResult checks. The negative
     * button or dismissing the dialog clears the stored request.
     */
    private void requestWriteSettings(final int type, final int position) {
        this.pendingRingtoneType = type;
        this.pendingTrackPosition = position;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio372545.this.pendingRingtoneType = -1;
                        Audio372545.this.pendingTrackPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio372545.this.pendingRingtoneType = -1;
                Audio372545.this.pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Ringtone stuff
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // resultCode is not used. The permission is checked again instead, and if granted the
        // stored request resumes through requestRingtoneSet, which then also checks storage
        // permission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Continue requesting the ringtone
                if (this.pendingRingtoneType != -1 && this.pendingTrackPosition != -1) {
                    requestRingtoneSet(this.pendingRingtoneType, this.pendingTrackPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist is shown, the index is valid,
     * the item is not a live stream and, for type 1, that the device has telephony; each failure
     * shows its own toast. type is the 1, 2 or 4 value passed from requestRingtoneSet.
     */
    private void startSetRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != 1) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            serviceIntent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 3 is the cancellable progress dialog shown during a lookup. Cancelling it while a
     * task runs cancels the task, clears the pending item and removes the dialog, so it is rebuilt
     * next time. Dialog 2 is the info dialog, built around an inflated infoView that
     * onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case STREAM_METADATA_TASK: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(STREAM_METADATA_TASK);
                        }
                    }
                });
                break;
            }
            case 2: {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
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
                        });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2 it fills the sections from the info fields. For
     * dialog 3 it starts a lookup for pendingItem every time, so showing the progress dialog again
     * starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && infoView != null) {
                    TextView textView = infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View aHeading = infoView.findViewById(R.id.artist_heading);
                    View aLine = infoView.findViewById(R.id.artist_line);
                    TextView aText = infoView.findViewById(R.id.artist_text);
                    // Artist, album, year, statistics and description each show their heading,
                    // line and text only when the value is non-empty, and hide all three
                    // otherwise.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (aHeading != null) {
                            aHeading.setVisibility(View.VISIBLE);
                        }
                        if (aLine != null) {
                            aLine.setVisibility(View.VISIBLE);
                        }
                        if (aText != null) {
                            aText.setText(infoArtist);
                            aText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (aHeading != null) {
                            aHeading.setVisibility(View.GONE);
                        }
                        if (aLine != null) {
                            aLine.setVisibility(View.GONE);
                        }
                        if (aText != null) {
                            aText.setVisibility(View.GONE);
                        }
                    }
                    View yHeading = infoView.findViewById(R.id.album_heading);
                    View yLine = infoView.findViewById(R.id.album_line);
                    TextView yText = infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (yHeading != null) {
                            yHeading.setVisibility(View.VISIBLE);
                        }
                        if (yLine != null) {
                            yLine.setVisibility(View.VISIBLE);
                        }
                        if (yText != null) {
                            yText.setText(infoAlbum);
                            yText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yHeading != null) {
                            yHeading.setVisibility(View.GONE);
                        }
                        if (yLine != null) {
                            yLine.setVisibility(View.GONE);
                        }
                        if (yText != null) {
                            yText.setVisibility(View.GONE);
                        }
                    }
                    View yrHeading = infoView.findViewById(R.id.year_heading);
                    View yrLine = infoView.findViewById(R.id.year_line);
                    TextView yrText = infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yrHeading != null) {
                            yrHeading.setVisibility(View.VISIBLE);
                        }
                        if (yrLine != null) {
                            yrLine.setVisibility(View.VISIBLE);
                        }
                        if (yrText != null) {
                            yrText.setText(infoYear);
                            yrText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yrHeading != null) {
                            yrHeading.setVisibility(View.GONE);
                        }
                        if (yrLine != null) {
                            yrLine.setVisibility(View.GONE);
                        }
                        if (yrText != null) {
                            yrText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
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
                    View dHeading = infoView.findViewById(R.id.description_heading);
                    View dLine = infoView.findViewById(R.id.description_line);
                    TextView dText = infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (dHeading != null) {
                            dHeading.setVisibility(View.VISIBLE);
                        }
                        if (dLine != null) {
                            dLine.setVisibility(View.VISIBLE);
                        }
                        if (dText != null) {
                            dText.setText(infoDescription);
                            dText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied through post, after the dialog
                            // has been given its new text.
                            final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (dHeading != null) {
                            dHeading.setVisibility(View.GONE);
                        }
                        if (dLine != null) {
                            dLine.setVisibility(View.GONE);
                        }
                        if (dText != null) {
                            dText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case STREAM_METADATA_TASK: {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // A live stream's statistics are fetched unless its uri equals lastBadHtml. In
                    // that case the info is shown at once with an empty result.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            this.pendingItem = item;
                            StreamMetadataTask streamInfoTask = new StreamMetadataTask(new Audio372545LoadCallback(this, item));
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoCallback listener = new Audio372545InfoCallback(this, item);
                        // Asset items are opened from the app's assets, under the playlist folder
                        // when that is non-empty: folder tracks and uri a.mp3 give tracks/a.mp3.
                        // If opening fails, the task state is cleared and a default-info runnable
                        // is posted instead. Other items use the remote task with their uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String trackUri = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                String assetUri = (folder != null && !"".equals(folder)) ? folder + "/" + trackUri : trackUri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio372545DefaultInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, only an error toast task is posted.
                    if (this.handler != null) {
                        this.handler.post(new Audio372545ErrorToastTask(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    /**
     * Ends the lookup, then, on the handler, swaps the progress dialog for a fresh info dialog.
     * Any result other than the very object DownloadResult.empty() returns adds its title below
     * the item title after two line separators. It also builds the statistics text from its
     * status, listener counts and bitrate, where status 0 reads offline and any other value
     * online. Artist, album and year are blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(STREAM_METADATA_TASK);
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        infoTitle = (result.getTitle().length() > 0) ? item.title + newline + newline + result.getTitle() : item.title;
                        infoShoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The info lookup is over: no task runs and no item waits for it.
     */
    void clearPendingTrackInfo() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
        infoScrollY = 0;
    }

    /**
     * A null uri is never different. Otherwise the uri is different unless it equals lastBadHtml
     * exactly, so with lastBadHtml null every non-null uri is different.
     */
    private boolean isDifferentFromLastBad(String htmlUrl) {
        boolean different = false;
        if (htmlUrl != null) {
            if (!htmlUrl.equals(this.lastBadHtml)) {
                different = true;
            }
        }
        return different;
    }

    /**
     * Stores the request, then sets the sound unless storage permission is missing. A missing
     * permission is requested with the menu group as request code, after a rationale dialog when
     * the system asks for one, and onRequestPermissionsResult continues from there. With
     * permission, menu groups 1, 2 and 3 map to sound types 1, 2 and 4, so the alarm entry calls
     * startSetRingtone(position, 4).
     */
    private void requestRingtoneSet(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio372545.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio372545.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    startSetRingtone(position, 1);
                    break;
                case 2:
                    startSetRingtone(position, 2);
                    break;
                case 3:
                    startSetRingtone(position, 4);
                    break;
                default:
                    break;
            }
            // The request has been carried out, so the stored one is cleared.
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Names the sound type for the error toasts; any type other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            case 1:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return name;
    }

    /**
     * The request code is the menu group used in requestRingtoneSet. A grant maps it to a sound
     * type exactly as there, and the stored request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Sets activeColor from the given colour, or from the toolbar theme's primary colour when the
     * argument is -1. inactiveColor comes from the theme's secondary colour and otherwise equals
     * activeColor. Buttons, times and title get activeColor, and the two mode indicators start out
     * with inactiveColor.
     */
    private void applyThemeColors(int actionBarColor) {
        if (actionBarColor != -1) {
            activeColor = actionBarColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = findViewById(R.id.track_title);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A swatch of -1 keeps the controls' background unchanged. The action-bar colour is passed on
     * to applyThemeColors, where -1 likewise means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int actionBarColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(actionBarColor);
    }

    private int lastRotation = -1;

    /**
     * Static, so all instances share one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372545_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Starts a fresh cache sync, cancelling one that is still running
    private void syncCache() {
        // cancel(true) may interrupt the old task's thread, and its loops check isCancelled
        // between tracks, so it stops early and its result is not applied.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute so doInBackground can read it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty; otherwise it
     * checks for the file at the path the service gives.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground runs off the main thread and reads the activity's fields through this
         * reference.
         */
        Audio372545 activity;

        /**
         * Walks the shown playlist and corrects each cached entry. With the player bound: a
         * downloaded flag is dropped when storage or its file is gone, and a DOWNLOADED status
         * becomes the flag or is reset to NONE. Queued entries are queued again when downloads are
         * allowed, a PLAYING or STREAMING status on a non-current track becomes STOPPED, and the
         * current track gets STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service plays this playlist.
                    AudioItem currentItem = (isPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNewTrack = item.isSameTrack(currentItem);
                            if (cacheService.isInCache(uri)) {
                                CacheItem cached = cacheService.getItem(uri);
                                // Flagged entries lose their flag when storage is unavailable or
                                // when their file is gone.
                                if (cached.downloaded) {
                                    // If the linked file has been deleted, clear the flag
                                    if (!(storageAvailable && activity.cachedFileExists(cached.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.state;
                                // Queued entries are queued again only while a download may run,
                                // and only if still downloadable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isNewTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlaylist && isNewTrack) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped, leaves the
                                    // current track's status as the checks above left it.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, entries are only reconciled with their files. A flagged
                    // entry whose file is present is skipped, and an unflagged entry is touched
                    // only if its status is DOWNLOADED.
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cached = cacheService.getItem(uri);
                                if (cached.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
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
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changedResult) {
            Boolean cacheProgressChanged = (Boolean) changedResult;
            // Redraws the rows only for a task that was not cancelled, changed at least one entry,
            // and still has a list to draw into.
            if (!isCancelled() && cacheProgressChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
