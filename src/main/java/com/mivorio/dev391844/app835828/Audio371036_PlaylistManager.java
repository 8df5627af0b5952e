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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio371036_PlaylistManager extends IntentService {

	/**
	 * The current playlist.
	 * Not necessarily the last loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The status of the current playlist operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A cancel request pending.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader of the playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * The expander of the playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Manager for sending broadcasts.
     */
    private LocalBroadcastManager lbm;

    /**
     * Constructor.
     */
    public Audio371036_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent, one intent at a time.
        super("Audio371036_PlaylistManager");
    }

    /**
	 * Creates an intent to load the given playlist file.
	 * @param context	the context.
	 * @param filename	the filename of the playlist file.
	 * @return the intent to load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.action.LOAD", null, context, Audio371036_PlaylistManager.class);
        i.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
        // A zero max age means the loaded playlist is never treated as stale, overriding the
        // one-day default onHandleIntent uses when the extra is absent.
        i.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
	}

	/**
	 * Loads a playlist from the given file.
	 *
	 * @param filename		the filename in this context.
	 * @param maxAgeMilliSecs	the maximum age in milliseconds the offline playlist is allowed to have,
	 *	 before it's considered stale.
	 *           A non-positive value means the playlist is never considered stale.
	 * @return the playlist, or <code>null</code> if something went wrong while loading.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Kept in a volatile field so onStartCommand and onDestroy can mark it cancelled from
		// another thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before opening, and a negative age (a timestamp later than
				// now) also counts as stale. With a max age of 86400000 (24 × 60 × 60 × 1000), a
				// timestamp 90000000 ms old gives STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// ok to continue
					long age = now - playlistLoader.timestamp;
					// check age
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						// stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// need to create
						playlist = playlistLoader.getPlaylist();

						setStatus(PlaylistStatus.FRESH);

						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the last known status of the playlist manager.
	 * @param cw	the Context wrapper to lookup the status in.
	 * @return the last known status.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must use the same preferences file and key as storeStatus.
		SharedPreferences sharedPreferences = cw.getSharedPreferences("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// check status
			if (sharedPreferences.contains("STATUS")) {
				// valueOf throws on a name that no PlaylistStatus constant has, so renaming or
				// removing a constant breaks reading a status stored before that change.
				result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
					}
		}
		return result;
	}

	/**
	 * Returns the action prefix for all broadcasts originating from the PlaylistManager service.
	 * @return the action prefix for the PlaylistManager service.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.";
	}

	/**
	 * Sets the current playlist to the given one.
	 * @param pl	the new current playlist.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		// Static, so it is shared by all service instances and outlives a destroyed service while
		// the process lives.
		currentPlaylist = pl;
	}

	/**
	 * Saves the given playlist to the given file.
	 * @param playlist	the playlist to save offline. Should not be <code>null</code>.
	 * @param filename	the filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as a save error without creating a loader; the error
		// broadcast carries no filename when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Assigned to the shared field so a CANCEL or onDestroy can reach it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
	            	e.printStackTrace();
	            	setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets and stores the given status as the current status.
	 * @param newStatus	the current status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field serves this instance only; the stored preference lets static queries such as
		// getStoredStatus see the status from other components.
		storeStatus("STATUS", newStatus);
	}

	/**
	 * Send back a broadcast indicating the playlist was saved.
	 * @param filename	the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
		lbm.sendBroadcast(intent);
	}

	/**
	 * Stores the given status for status queries.
	 * @param key	the key of the new status entry.
	 * @param value	the new status.
	 */
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// store status
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before any broadcast that follows setStatus.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current error status of a playlist task.
	 * @param filename	the filename to use for 'load' or 'save' operations.
	 * @param playlistId	the playlist Id to use for 'expand' operations.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error intent reports the status field, so setStatus must run before every
		// broadcastError call, or receivers get the previous status.
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		lbm.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns if the current manager is expanding.
	 * @param cw	the Context wrapper to get the current status from.
	 * @return <code>true</code> if the current manager is expanding, <code>false</code> otherwise.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// These checks read the persisted status, which stays as last written even after the
		// service has stopped.
		return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns if the current manager is loading or expanding.
	 * @param cw	the Context wrapper to get the current status from.
	 * @return <code>true</code> if the current manager is loading/expanding, <code>false</code> otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns if the current manager is saving or expanding.
	 * @param cw	the Context wrapper to get the current status from.
	 * @return <code>true</code> if the current manager is saving/expanding, <code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Created here because every broadcast method relies on it; these broadcasts stay inside
        // the app's process.
        lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here, so a playlist being written is left to finish;
		// only loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// destroying while loading or saving
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// destroying while expanding
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time in arrival order, so a SAVE queued after a successful
        // LOAD sees the loaded playlist.
        if (intent != null) {

	        final String action = intent.getAction();
	        if ("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.action.LOAD".equals(action)) {
	        	// load
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				final String filename = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// stop in case of cancellation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// something went wrong
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING; a stale playlist also ends here with null.
						intentBroadcast.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS", status.name());
						intentBroadcast.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
						lbm.sendBroadcast(intentBroadcast);
					} else {
						if (playlist != null) {
							// send back a broadcast indicating the playlist was loaded
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// set current playlist
							currentPlaylist = playlist;
							intentBroadcast.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
							intentBroadcast.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							lbm.sendBroadcast(intentBroadcast);
						}
					}
				}
	        } else if ("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.action.EXPAND".equals(action)) {
	        	// expand
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the current playlist; when none is set, the error is
				// broadcast with neither filename nor playlist id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					// Resource ids default to 0, which is never a valid resource id, so
					// getStringArray throws unless the caller supplies all four ids.
					int filesResId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null filename passes this test and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// expand program
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// first expand the playlist
								String[] toFiles = resources.getStringArray(filesResId);
								String[] toTitles = resources.getStringArray(titlesResId);
								String[] toDescriptions = resources.getStringArray(descriptionsResId);
								String[] toTrackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = playlistExpander
										.addTracks(toFiles, toTitles, toDescriptions, toTrackTypes)
										.build();
							}
						}
					}
					// Checked after building, so a cancel that arrived during expansion wins over
					// a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// hand the playlist to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// send back a broadcast indicating the playlist was expanded
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// set current playlist
							currentPlaylist = expandedPlaylist;
							intentBroadcast.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							lbm.sendBroadcast(intentBroadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the stored status moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// try saving
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// something went wrong
						// store error data in shared preferences, so we can pick it up later
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// something went wrong
					// store error data in shared preferences, so we can pick it up later
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	        } else if ("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// May be null when nothing has been loaded or expanded yet; savePlaylist then
				// reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
				// try saving
				savePlaylist(playlistToSave, filename);
	        } else if ("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
	        }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.mivorio.dev391844.app835828.Audio371036.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker
				// thread, so cancelling goes through the volatile flag and the running loader and
				// expander.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stop the service
				stopSelf();
	        }
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent reaches it later and
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
