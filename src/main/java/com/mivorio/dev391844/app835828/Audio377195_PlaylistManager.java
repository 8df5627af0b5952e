/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. It reports each outcome through LocalBroadcastManager broadcasts and through a status
 * name stored in private SharedPreferences. onHandleIntent dispatches by action: loading reads a
 * file through Playlist.PlaylistLoader and checks its age, expanding builds a new playlist from
 * four string-array resources via Playlist.PlaylistExpander, and saving writes the shared static
 * currentPlaylist. A cancel intent is acted on in onStartCommand on the main thread, so it can
 * flag the loader and expander while a job is still running on the worker. Other components follow
 * progress through readStatus and the static helpers, which read the persisted status rather than
 * the instance field.
 */
package com.mivorio.dev391844.app835828;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377195_PlaylistManager extends IntentService {

    public final static String ACTION_PREFIX = "com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.";
    public final static String EXTRA_PREFIX = "com.mivorio.dev391844.app835828.PlaylistManager.extra.";
    /**
     * Broadcast action names sit under ACTION_PREFIX, so every action and broadcast this service
     * uses shares one namespace.
     */
    public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // IntentService can perform, e.g. ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // When saving or loading a playlist, specify the actual filename in EXTRA_FILENAME
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // For loading a playlist, specify the maximum age in EXTRA_MAXAGE field.
    public static final String EXTRA_MAXAGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // When expanding a playlist, specify the resids of the arrays using these extras.
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Set EXTRA_SAVE_AFTER_EXPANDING to true and specify EXTRA_FILENAME if you want the
    // playlist to be saved after expanding.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus enum name on NOT_LOADED and ERROR broadcasts, so receivers can
     * tell why a job ended.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev391844.app835828.Audio377195.PlaylistManager";
    /**
     * setStatus stores the enum name under this key, and readStatus turns it back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Set on loaded and expanded broadcasts, and on error broadcasts whenever a playlist id is
     * known.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load, or the saver of the latest save, so cancellation and
     * onDestroy can reach whichever job is running.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Nothing in this class clears the flag, so once set, every later load or expand handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a service instance; it is set by the loaded and expanded broadcasts
     * and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so callers get an answer from any ContextWrapper whether or not
     * the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)  {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)  {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)  {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING );

    }

    static Playlist getCurrentPlaylist()    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)    {
        currentPlaylist = playlist;
    }

    public Audio377195_PlaylistManager() {
        super("Audio377195_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without the extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio377195_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAXAGE, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this instance, so it must exist before any intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancellation acts here rather than in onHandleIntent because the worker thread is
            // busy with the running job; the intent is still queued by super and later ignored.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistFile holds the saver, so it is left alone here and the write can
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; a value of 0 or less disables the
                // age check.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAXAGE, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename ends the job as ERROR_LOADING with an error broadcast
                // that carries no playlist id.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // These checks run after loading, so a cancelled job reports CANCELLED_LOADING
                // even if a playlist was read, and AudioService.onPlaylistLoaded may already have
                // been called inside loadPlaylist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlistFile != null && (playlistFile.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // playlistBuilder can be left over from an earlier expand in this instance, and
                // its cancelled state also aborts a load.
                if (playlistBuilder != null && (playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist goes out as NOT_LOADED, with EXTRA_STATUS set to NOT_FOUND,
                // STALE or ERROR_LOADING; a failed loader leaves it at LOADING.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistID = null;
                Playlist expandedPlaylist = null;
                boolean bSaveAfterExpanding = false;
                if (playlist != null) {
                    playlistID = playlist.id;
                    final int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the filename is not empty and the flag is
                    // true; a null filename passes this test and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true) {
                            bSaveAfterExpanding = true;
                        }
                    }
                    expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            // need a pointer to the Resources instance for this package:
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in a field so onStartCommand and onDestroy can cancel the
                                // build while it runs; the result keeps the source playlist's id
                                // and name.
                                playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistBuilder != null) {
                                    // extract the array resources from the resource IDs:
                                    final String[] trackFileNames = resources.getStringArray(fileResID);
                                    final String[] trackNames = resources.getStringArray(titleResID);
                                    final String[] trackDescriptions = resources.getStringArray(descResID);
                                    final String[] trackTypes = resources.getStringArray(trackResID);
                                    // The four arrays are handed over as parallel lists of file
                                    // names, titles, descriptions and track types.
                                    expandedPlaylist = playlistBuilder.addTracks(trackFileNames, trackNames, trackDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A build cancelled mid-way is dropped here, so nothing is passed to AudioService
                // or broadcast.
                if (playlistBuilder != null) {
                    if (playlistBuilder.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                }

                // Order matters here. AudioService gets the expanded playlist first. The broadcast
                // then makes the expanded one current, and only after that is it saved.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                    }
                    if (expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    if (bSaveAfterExpanding == true) {
                        // The filename is read again from the intent; the earlier check only
                        // decided whether to save.
                        savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Age is measured from a time taken before the load, so slow reads don't count. With the
     * default maxAge of 86,400,000 ms, a file stamped one hour earlier has age 3,600,000 and is
     * FRESH. A file stamped in the future has negative age and is STALE unless maxAge is 0 or
     * less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a cancel arriving mid-load can set its state.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load skips this block, leaving the status at LOADING and
                // returning null.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // check age of playlist
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = playlistFile.getPlaylist();
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field feeds onDestroy and the broadcast extras, and the preference lets readStatus see
     * the same value from other components.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatus(STATUS_KEY, s);
    }

    private void writeStatus(String key, PlaylistStatus s) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }


    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        if (p != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before the broadcast is sent, so receivers calling
            // getCurrentPlaylist get it.
            currentPlaylist = p;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Sent only after save returns without an IOException, and after the status has become SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers whether the file was missing, stale or failed to load.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }
        /**
         * Broadcasts an error for the currently running task.
         */
    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
            }
        if (playlist_id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
            }
            broadcaster.sendBroadcast(i);
    }

    /**
     * Every failure path ends with ERROR_SAVING and an error broadcast carrying the filename: a
     * null playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean bOK = false;
        if (pl != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Replacing the loader field with this saver, while the status is SAVING,
                    // keeps onDestroy from cancelling the write.
                    playlistFile = new Playlist.PlaylistLoader(pl);
                    if (playlistFile == null) {
                        return;
                    }
                    try {
                        playlistFile.save(this, filename);
                        bOK = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        }

        if (bOK == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come only from setStatus
     * as enum names, so valueOf can map them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
