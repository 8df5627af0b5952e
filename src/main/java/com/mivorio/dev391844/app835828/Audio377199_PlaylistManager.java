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

/**
 * Handles load, save and expand requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences so the static is* queries can read it without a
 * service instance. Cancel requests take effect in onStartCommand, which runs on the main thread.
 */
public class Audio377199_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev391844.app835828.Audio377199.PlaylistManager.";
    /**
     * An action constant for an action which loads a playlist from the file given with {@link #EXTRA_FILENAME}
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * An action constant for an action which saves the current playlist to the file given with {@link #EXTRA_FILENAME}
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * An action constant for an action which expands the current playlist with the string array
     * resources provided with the intent
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * A broadcast which is sent when a playlist has been loaded, containing the file name and the
     * id of the loaded playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * A broadcast which is sent when a playlist has been expanded, containing the id of the
     * resulting playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a prefix without the Audio377199 segment, unlike actions and broadcasts.
     * Build keys only from these constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app835828.PlaylistManager.extra.";
    /**
     * Provide an extra with this key to specify which playlist file will be loaded or where the
     * file will be saved to.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Provide an extra with this key with the ResId of the string array of files.
     * <p>Use with {@link #ACTION_EXPAND}</p>
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Provide an extra with this key with the ResId of the string array of track types.
     * <p>Use with {@link #ACTION_EXPAND}</p>
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Provide an extra with this key with the ResId of the string array of titles.
     * <p>Use with {@link #ACTION_EXPAND}</p>
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Provide an extra with this key with the ResId of the string array of descriptions.
     * <p>Use with {@link #ACTION_EXPAND}</p>
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Save the expanded playlist to the file given with {@link #EXTRA_FILENAME} after it has been processed
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Provide an extra with this key with the maximum age of a playlist file in milliseconds for it
     * to be used; zero or less accepts any age.
     * <p>
     * Use with {@link #ACTION_LOAD}
     * <p>
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.mivorio.dev391844.app835828.Audio377199.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance and is reachable from the static accessors. It is
     * replaced just before the loaded or expanded broadcast is sent.
     */
    private static Playlist currentPlaylist;
    /**
     * The cancel fields are written on the main thread (onStartCommand, onDestroy) and read on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio377199_PlaylistManager() {
        super("Audio377199_PlaylistManager");
    }


    /**
     * Builds an Intent targeting PlaylistManager to load the playlist from the filePath,
     * accepting a playlist file of any age.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        // A max age of 0 makes loadPlaylist accept the file regardless of its timestamp. Without
        // this extra, onHandleIntent falls back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio377199_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * <p>Implementation detail:<br/>
     * Runs in the calling thread (from onHandleIntent())</p>
     *
     * @param playlistFileName
     * @param maxAgeMillis     The maximum number of milliseconds old the playlist can be to be considered fresh.
     *                         Zero or less accepts any age; an older playlist sets the status to STALE.
     * @return The newly loaded playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(String playlistFileName, final long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can mark a running load cancelled.
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                final long beginLoadTimeMillis = System.currentTimeMillis();
                loader.load(this, playlistFileName);

                // A cancelled or failed load sets no status here, so the caller's LOADING stays in
                // place and null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age of the file when the load began. For example, a start of 10,000 and a
                    // timestamp of 4,000 give 6,000 ms, which is stale when maxAgeMillis is 5,000.
                    // A negative age (timestamp in the future) is stale unless maxAgeMillis is 0
                    // or less.
                    final long durMillis = beginLoadTimeMillis - loader.timestamp;
                    if (maxAgeMillis <= 0 || durMillis >= 0 && durMillis <= maxAgeMillis) {
                        playlist = loader.getPlaylist();
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the
        // stored text is not a PlaylistStatus name.
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            returnStatus = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio377199_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING
        // plus an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so while saving, cancel and onDestroy see this save loader.
            if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
                return;
            }

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or an IOException during the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes to both the field and preferences. Status must be set before any
     * broadcast that carries it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is in preferences before the next
                // step or broadcast runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filePath, String prevPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, so receivers can tell which kind of failure
        // occurred.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (prevPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, prevPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled. Only a pending or running load is.
        if (!status.equals(PlaylistStatus.SAVING)) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day (86,400,000 ms) is treated as
                // stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);

                    // A cancel flag, or a cancelled loader or expander, turns the result into
                    // CANCELLED_LOADING, even when a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlistFileName, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a concurrent setCurrentPlaylist cannot swap the base playlist
                // mid-expansion.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    // Captured before expansion so error broadcasts name the base playlist.
                    String prevPlaylistId = basePlaylist.id;

                    // All four resource ids must be supplied. A missing extra defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final String fileName = filename;
                    // A null file name passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            if ((expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name)) != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] trackTypesStr = resources.getStringArray(trackTypesResId);

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
                            }
                        }
                    }

                    // Checked after build(), so a cancel during expansion discards any built
                    // playlist and sends no EXPANDED broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Saving follows the expanded broadcast, so the final status is SAVED or
                        // ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see the expanded playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers calling getCurrentPlaylist see the loaded playlist.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    /**
     * Handles a request to cancel the running load or expansion.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, while the worker may still be
            // busy with an earlier request. That is why cancel is acted on here.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super, so it is queued and later reaches onHandleIntent
        // as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
