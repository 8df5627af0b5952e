/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current playlist lives in a static field that
 * other classes read through getPlaylist, and that load, expand and setPlaylist replace. Every
 * status change is written to shared preferences as well as memory, so readStatus and the is*
 * helpers can poll progress from elsewhere. Cancel requests are caught in onStartCommand on the
 * main thread, which sets a volatile flag and marks any loader or expander cancelled. An expand
 * request works on whatever playlist is already current and can save the result afterwards.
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

import com.mivorio.dev391844.app835828.Playlist.PlaylistExpander;
import com.mivorio.dev391844.app835828.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves playlists in the background and reports the results through local broadcasts
 */
public class Audio368811_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ and BROADCAST_ constant below is built from this value once, at class
     * initialization.
     */
    private static String action_prefix = "com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.";
    public static String getActionPrefix() { return action_prefix; };

    /**
     * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
     * the EXTRA_ constants rather than rebuild the strings.
     */
    private static final String extra_prefix = "com.mivorio.dev391844.app835828.PlaylistManager.";

    public static final String ACTION_LOAD      = action_prefix + "action.LOAD";
    public static final String ACTION_SAVE      = action_prefix + "action.SAVE";
    public static final String ACTION_CANCEL    = action_prefix + "action.CANCEL";
    public static final String ACTION_EXPAND    = action_prefix + "action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = action_prefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR      = action_prefix + "broadcast.ERROR";

    /**
     * Name of the preferences file where setStatus stores the status name under PREF_STATUS.
     */
    public static final String PREFERENCES_NAME = "com.mivorio.dev391844.app835828.Audio368811.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_FILENAME               = extra_prefix + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID           = extra_prefix + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = extra_prefix + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = extra_prefix + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = extra_prefix + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID            = extra_prefix + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                 = extra_prefix + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = extra_prefix + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A long value; zero or negative turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS      = extra_prefix + "extra.MAX_AGE_MILLISECS";

    private LocalBroadcastManager   _localBroadcastManager;

    /**
     * Static, so it outlives a single service instance and can be read through getPlaylist while
     * the service is stopped; only a successful load or expand, or setPlaylist, replaces it.
     */
    private static Playlist         _playlist;

    static Playlist getPlaylist() { return _playlist; }

    /**
     * Volatile because these are assigned on the worker thread but read from onStartCommand and
     * onDestroy on the main thread to cancel work in progress.
     */
    private volatile PlaylistLoader   _playlistLoader;
    private volatile PlaylistExpander _playlistExpander;
    private volatile PlaylistStatus   _status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never reset here, so later load or expand requests handled by
     * the same instance take their cancelled branches.
     */
    private volatile boolean _cancelled;

    /*
     * Convenience functions for our clients
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent LoadIntent = new Intent(ACTION_LOAD, null, context, Audio368811_PlaylistManager.class);
        LoadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file loaded this way is accepted
        // whatever its timestamp.
        LoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return LoadIntent;
    }

    static void setPlaylist(Playlist playlist) {
        _playlist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing or the write throws
     * IOException, status becomes ERROR_SAVING and an error broadcast is sent, otherwise SAVED and
     * a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Keeping the saver in _playlistLoader lets a cancel request reach it, while onDestroy
            // skips it because the status is SAVING.
            _playlistLoader = new PlaylistLoader(playlist);
            if (_playlistLoader != null)
            {
                try
                {
                    _playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here keeps a successful save out of the error path below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the loaded playlist only when it loaded without cancel or failure and is fresh;
     * every other case returns null and leaves the reason in the status (STALE, NOT_FOUND,
     * ERROR_LOADING, or the caller's LOADING when the loader only reports cancel or failure).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        _playlistLoader = new PlaylistLoader();

        if (_playlistLoader != null)
        {
            try
            {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                _playlistLoader.load(this, filename);
                if (!_playlistLoader.isCancelled() && !_playlistLoader.isFailed())
                {
                    long ageMillis = now - _playlistLoader.timestamp;
                    // With maxAgeMillis of one day (86400000) and a timestamp 25 hours old,
                    // ageMillis is 90000000, so the result is STALE; a timestamp in the future
                    // gives a negative age and is stale too, and maxAgeMillis 0 skips the check.
                    if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis) )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = _playlistLoader.getPlaylist();
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // _playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }
            }
            catch (FileNotFoundException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // Memory and preferences are updated together, so readStatus in another component sees the
        // same value as _status.
        _status = newStatus;
        saveStatus(PREF_STATUS, _status);
    }

    private void saveStatus(String pref, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(pref, status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(PREF_STATUS))
            {
                String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }
    
    public Audio368811_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super("Audio368811_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this service reach only receivers registered with LocalBroadcastManager
        // in the same process.
        _localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null)
        {
           String action = intent.getAction();
           // onStartCommand runs at once on the main thread, whereas onHandleIntent would only see
           // the cancel after queued work finished, so cancellation has to happen here.
           if (ACTION_CANCEL.equals(action)) // Not in IntentService.onHandleIntent
           {
                _cancelled = true;
                if (_playlistLoader != null)
                    _playlistLoader.state = PlaylistLoader.State.CANCELLED;
                if (_playlistExpander != null)
                    _playlistExpander.cancel();
                stopSelf();
           }
        }
        // Every intent, cancel included, is still queued for onHandleIntent, which ignores the
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only running or pending loads and expansions are
        // marked cancelled when the service is destroyed.
        if (_status != PlaylistStatus.SAVING && _playlistLoader != null && (_playlistLoader.isRunning() || _playlistLoader.isPending()))
        {
            _playlistLoader.state = PlaylistLoader.State.CANCELLED;
        }
        if (_playlistExpander != null && (_playlistExpander.isRunning() || _playlistExpander.isPending()))
        {
            _playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Status is set before the filename check, so an empty or missing filename moves
                // from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist newPlaylist = null;
                if (filename != null && !"".equals(filename))
                {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // The load counts as cancelled if the service flag or the loader is cancelled,
                    // or if an expander, which may be left over from an earlier expand request,
                    // reports cancellation.
                    if (!_cancelled && (_playlistLoader == null || !_playlistLoader.isCancelled()) && (_playlistExpander == null || !_playlistExpander.isCancelled()))
                    {
                        if (newPlaylist != null)
                        {
                            if (newPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist is stored before the broadcast goes out, so
                                // receivers that call getPlaylist already see it.
                                _playlist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);
                                _localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name lets receivers tell why nothing was loaded, for
                            // example STALE or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            _localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the expansion on one playlist even if setPlaylist replaces
                // _playlist meanwhile.
                Playlist currentPlaylist = _playlist;
                if (currentPlaylist != null)
                {
                    Playlist renderedPlaylist = null;

                    String stationId = currentPlaylist.id;

                    // Extract the info we need about the rendering job
                    int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResouceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the caller asked for it and the filename is not
                    // empty.
                    boolean shouldSave = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began skips the work entirely.
                    if (_cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            _playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (_playlistExpander != null)
                            {
                                // Each ID must name a string-array resource; getStringArray throws
                                // Resources.NotFoundException for an unknown ID, which is not
                                // caught here.
                                String[] filesArray        = r.getStringArray(filesResourceID);
                                String[] titlesArray       = r.getStringArray(titlesResourceID);
                                String[] descriptionsArray = r.getStringArray(descriptionsResourceID);
                                String[] trackTypesArray   = r.getStringArray(trackTypesResouceID);

                                // The four arrays go to addTracks together, and build yields a new
                                // playlist under the current playlist's id and name.
                                renderedPlaylist = _playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion discards the result even when build
                    // returned a playlist.
                    if (_playlistExpander != null && _playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stationId);
                        return;
                    }

                    if (renderedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist; _playlist
                        // is swapped after this call.
                        AudioService.onPlaylistExpanded(renderedPlaylist);

                        if (renderedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so
                            // receivers see it through getPlaylist.
                            Audio368811_PlaylistManager._playlist = renderedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, renderedPlaylist.id);
                            _localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast on the same thread, so SAVING
                        // and then SAVED or ERROR_SAVING follow EXPANDED, and savePlaylist sends
                        // its own broadcast.
                        if (shouldSave)
                        {
                            savePlaylist(renderedPlaylist, playlistFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, stationId);
                    }

                    return;
                }

                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither filename nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                Playlist playlist = _playlist;
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
                return;
            }

            if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        _localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status name is always sent; filename and playlist id are added only when
     * non-null, so receivers must check whether those extras are present.
     */
    private void broadcastError(String filename, String stationId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (stationId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, stationId);
        _localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the stored status, which stays after the service stops, so a value such
     * as EXPANDING remains until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
