/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent picks the
 * work by action. LOAD reads a file through a Playlist.PlaylistLoader with an optional age limit.
 * EXPAND builds a new playlist from the static loadedPlaylist plus four string-array resources and
 * can chain into a save. SAVE writes loadedPlaylist to a file. Each status change goes through
 * setStatus, which keeps the volatile field and a SharedPreferences entry in step, so the static
 * helpers can answer from any context. Cancel intents are caught in onStartCommand on the main
 * thread and flag the loader or expander in use.
 */
package com.mivorio.dev391844.app835828;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377192_PlaylistManager extends IntentService {
    /**
     * NAME is both the SharedPreferences file that holds the persisted status and the base of the
     * prefix returned by getKeyPrefix.
     */
    private static final String NAME = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev391844.app835828.Audio377192.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER = "com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus mirrors it under the preference key "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE work on it, and it is
     * replaced by a successful LOAD, a successful EXPAND or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile so that cancel state set from onStartCommand or onDestroy on the main thread is
     * seen by the worker thread using the same object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only in onStartCommand and never cleared here, so every later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio377192_PlaylistManager() {
        super("Audio377192_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, because only a positive max age
     * rejects a file; an intent without this extra gets one day instead.
     */
    static Intent loadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio377192_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the age
     * test passes; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING after a cancel or failure. Example: maxAge 86400000 and a timestamp two days old
     * give age 172800000, which exceeds maxAge, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return null; }
        try {
            // Taken before load, so the age is measured from when loading began, not from when it
            // ended.
            long now = System.currentTimeMillis();
            loader.load(this, path);
            // The main thread can mark the loader CANCELLED while load is running.
            if (loader.isCancelled() || loader.isFailed()) { return null; }
            long age = now - loader.timestamp;
            // A positive max age rejects files that are too old or dated in the future.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.getPlaylist();
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it and
                // broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service instance and returns
     * UNKNOWN when no entry exists; Enum.valueOf throws IllegalArgumentException for a stored name
     * that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getKeyPrefix() {
        return NAME + ".";
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * A null playlist or a null or empty path ends in ERROR_SAVING and an error broadcast without
     * writing anything. SAVING is set before the new loader is stored, so onDestroy sees both
     * together and leaves this write running.
     */
    private void savePlaylist(Playlist p, String path) {
        if (p == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) { return; }
        try {
            loader.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(path);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * The field is updated first, then the shared preference, so in-process readers of the field
     * see the change before readStatus does.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus("STATUS", s);
    }

    private void broadcastPlaylistSaved(String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so readStatus on another thread sees the value once setStatus
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(NAME, MODE_PRIVATE);
        if (settings == null) { return; }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) { return; }
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; the filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted value, so it outlasts the service that wrote it until the
     * next setStatus.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and IntentService runs onCreate before any
        // onHandleIntent, so it is always set when they run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop pending work, but let a save in progress finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) { loader.state = Playlist.PlaylistLoader.State.CANCELLED; }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so even a bad request briefly
            // counts as loading for isLoadingOrExpanding.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; loadIntent sends 0 to turn the check
            // off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAge);
            // Checked after loading finishes, so a cancel during the load, or an earlier one,
            // overrides any result and loadedPlaylist keeps its previous value.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null) {
                if (p != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces the shared playlist; a failed one leaves the
                    // previous playlist in place for EXPAND and SAVE.
                    loadedPlaylist = p;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                // reported failure, since cancellation was handled above.
                broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null;
            // A local copy, so a setLoadedPlaylist from another thread during the build cannot
            // swap the playlist being expanded.
            Playlist loaded = loadedPlaylist;
            if (loaded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = loaded.id;
            // A missing id stays 0, which names no resource, so getStringArray below would throw
            // Resources.NotFoundException; callers must supply all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename forces saveAfter off, while a null filename keeps the extra's
            // value and savePlaylist then reports ERROR_SAVING.
            boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loaded.id);
            } else {
                if (loaded != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander e = expander;
                            // The four arrays are passed in the same order they were read; the
                            // expander's result becomes p.
                            p = e.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Checked after the build, so an expander cancelled during the build discards its
            // result even when p is non-null.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        loadedPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfter) {
                        // Runs on the same worker thread after the broadcast, moving the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist does its own checks, so a null loadedPlaylist or missing filename ends
            // as ERROR_SAVING with an error broadcast.
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel reaches a loader or expander while
        // the worker thread is still inside an earlier intent. stopSelf without a start id stops
        // the service even with intents still queued, which leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) { loader.state = Playlist.PlaylistLoader.State.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            stopSelf();
        }
        // The cancel intent is still handed to the superclass, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
