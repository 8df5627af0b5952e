/*
 * Runs playlist work (loading a saved playlist from a file, expanding the current playlist with
 * tracks read from string-array resources, and saving it) on the IntentService worker thread, one
 * queued intent at a time. Each step records a PlaylistStatus in a field and in private shared
 * preferences, so other components can poll it through readStatus and its helpers. Outcomes go out
 * as local broadcasts whose actions start with BROADCAST_PREFIX. The static currentPlaylist links
 * the steps: a successful load or expansion stores its result there, and EXPAND and SAVE read from
 * it, so one of those must happen or setCurrentPlaylist must be called first. Cancel intents are
 * handled on the main thread in onStartCommand, which flags the active loader and expander while
 * the worker thread is busy.
 */
package com.mivorio.dev391844.app835828;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442520_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra holding the PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts, so
     * receivers can tell a stale playlist, a missing file and a failure apart.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Receivers match the full action, for example BROADCAST_PREFIX plus "PLAYLIST_LOADED"; the
     * other suffixes sent are ERROR, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.broadcast.";

    private static final String PREFS_NAME = "com.mivorio.dev391844.app835828.Audio442520.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the same text as PREFS_NAME with a trailing dot.
     */
    public static String getKeyPrefix() {
        return "com.mivorio.dev391844.app835828.Audio442520.PlaylistManager.";
    }

    /**
     * Static, so it is shared by every instance of the service and by callers using
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	/**
	 * Keeps the field and the stored preference in step; the field feeds broadcastError, and the
	 * preference is what readStatus sees.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		putStatus(KEY_STATUS, playlistStatus);
	}

	/**
	 * commit writes synchronously, so once this returns, a readStatus call from another component
	 * already sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus playlistStatus) 
    {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

	/* Last status set by this service, also stored in the shared preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loads a previously saved Playlist from file.
	 * Based on the time when the playlist was last saved:
	 * - If maxAgeMillisecs is positive and the playlist is older than that (or saved in
	 *   the future), does not load the playlist and stores the status as PlaylistStatus.STALE
	 * - Else loads the playlist and stores the status as PlaylistStatus.FRESH
	 *
	 * @param filename
	 * @param maxAgeMillisecs
	 * 			If 0, then the age of the playlist is not checked.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new loader is stored in the shared field on each call, so that a cancel from
		// onStartCommand or onDestroy reaches the load that is running now.
		this.playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
                // The current time is taken before loading; the loader's timestamp is then
                // compared with it to get the age of the saved playlist.
                long now = System.currentTimeMillis();

				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
					long lastStoredMillisecs = now - playlistStorage.timestamp;
					// A negative age means a timestamp in the future. With the default limit of
					// 86,400,000 ms and an age of 90,000,000 ms, the playlist is STALE and null is
					// returned.
					if (maxAgeMillisecs > 0 && (lastStoredMillisecs < 0 || lastStoredMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistStorage.getPlaylist();
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename ends the save at once with ERROR_SAVING and an
        // ERROR broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage == null) {
            return;
        }
        try {
            playlistStorage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Volatile, because the worker thread assigns it and the main thread reads it in
     * onStartCommand and onDestroy to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;

	private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * 86,400 seconds times 1000 is 86,400,000 ms, one day. It applies only when a load intent
     * carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400 * 1000;
	
	public Audio442520_PlaylistManager() {
		super("Audio442520_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load a previously saved
	 * Playlist from file, without checking the age of the playlist.
	 * 
	 * @param context
	 *            for creating the service.
	 * @param filename
	 *            path and filename of the playlist
	 * 
	 */
	static Intent createLoadIntent(Context context, String filename) 
    {
		// The intent names this class explicitly. Its max-age of 0 turns off the staleness check
		// in loadPlaylist.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio442520_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Retrieves the last status of the Playlist Manager stored in the shared
	 * preferences, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
    {
		// The preference must hold a constant name written by setStatus, because valueOf throws
		// IllegalArgumentException for any other string.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			String key = KEY_STATUS;
            if (sharedPrefs.contains(key)){
				String statusStr = sharedPrefs.getString(key, PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(statusStr);
			}
		}
        return readStatus;
    }

    /**
     * These checks read the persisted value, not the field, so they work from any ContextWrapper
     * without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status set just before, for example ERROR_SAVING or CANCELLED_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast method uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
	 * Cancels a load or expansion that is still in progress.
	 */
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while a save is in progress, so destroying the
		// service does not flag a save that is underway.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null 
					&& (playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent;
	 * volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0, which means no age check; the one-day
				// default applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
                boolean errorOrCancellation = false;
                if (filename == null || "".equals(filename)) {
                    errorOrCancellation = true;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load, so a playlist that was loaded while
                    // a cancel arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || playlistStorage != null && playlistStorage.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        errorOrCancellation = true;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                if (!errorOrCancellation) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Publishing the result here is what lets a later EXPAND or SAVE intent
                        // work on this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
					} else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist incompletePlaylist = getCurrentPlaylist();
				Playlist fullPlaylist = null;
				boolean errorOrCancellation = false;
                String currentPlaylistId = null;
				if (incompletePlaylist == null) {
					errorOrCancellation = true;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				} else {
                    currentPlaylistId = incompletePlaylist.id;
                    // All four resource ids must be supplied; an absent extra reads as 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)){
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
                    // A cancel that arrived before this intent is handled skips the expansion
                    // entirely.
                    errorOrCancellation = cancelled;
					if (errorOrCancellation) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
                    } else if (incompletePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the id and name of the current playlist and
                            // builds the full one from the four parallel resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
                            if (playlistExpander != null) {
                                String[] fileInfoArr = resources.getStringArray(filesResId);
                                String[] titleArr = resources.getStringArray(titlesResId);
                                String[] desArr = resources.getStringArray(descriptionsResId);
                                String[] trackTypeArr = resources.getStringArray(trackTypesResId);
                                fullPlaylist = playlistExpander.addTracks(fileInfoArr, titleArr, desArr, trackTypeArr).build();
                            }
                        }
                    }
                    // Checked after build because a cancel from onStartCommand can arrive while
                    // tracks are being added; a cancelled expander wins over a null result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        errorOrCancellation = true;
                    } else if (fullPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        errorOrCancellation = true;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast goes
                        // out and before the optional save.
                        AudioService.onPlaylistExpanded(fullPlaylist);
                        if (fullPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = fullPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(fullPlaylist, filename);
                        }
                    }
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before reading the playlist, so isSavingOrExpanding is true from the start;
				// savePlaylist sets SAVING again unless its input is rejected.
				setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so the cancel takes effect here at once instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) {
				playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; when it reaches onHandleIntent, that
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
