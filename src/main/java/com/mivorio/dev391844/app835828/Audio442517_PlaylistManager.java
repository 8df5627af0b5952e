/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. The load, expand
 * and save paths share the static currentPlaylist, so an expand or save works on whatever the last
 * successful load, expand or setCurrentPlaylist left there. Every status change is kept both in a
 * field and in SharedPreferences, so the static is* helpers can query progress from other
 * components. A CANCEL intent is caught in onStartCommand on the main thread, which sets flags
 * that the worker checks after each step.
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

public class Audio442517_PlaylistManager extends IntentService {

	/**
	 * Replaced only on a successful load or expand, so a failed attempt leaves the previous
	 * playlist in place.
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_LOAD = "com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.action.CANCEL";
	private static final String ACTION_ERROR = "com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app835828.Audio442517.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.mivorio.dev391844.app835828.Audio442517.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	public Audio442517_PlaylistManager() {
		super("Audio442517_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylistFile; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio442517_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the data is
	 * fresh; otherwise returns null. Example: maxAgeMs 86,400,000 with a timestamp 90,000,000 ms
	 * old gives age > maxAgeMs, so status becomes STALE and null is returned. A cancelled or
	 * failed load leaves status at LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			PlaylistStatus lastStatus;
			// The clock is read before load runs, so the age is measured from the start of the
			// call.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// A saved copy older than maxAgeMs (or dated in the future) is treated as stale.
				long age = now - loader.timestamp;
				if (maxAgeMs > 0L && (age < 0L || age > maxAgeMs)) {
					lastStatus = PlaylistStatus.STALE;
					setStatus(lastStatus);
				} else {
					playlist = loader.getPlaylist();
					lastStatus = PlaylistStatus.FRESH;
					setStatus(lastStatus);
					// AudioService hears about the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String saved = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(saved);
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFS_NAME + '.';
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If a save is running, its loader is left to finish; otherwise a pending or running
		// loader is marked cancelled. A running or pending expander is always cancelled.
		boolean savingInForeground = (status == PlaylistStatus.SAVING);
		if (!savingInForeground && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the intent lacks the extra.
			long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylistFile(filename, maxAgeMs);
				// Cancellation is checked after loading returns, so even a successfully loaded
				// playlist is discarded and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent bIntent = new Intent();
					bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra(EXTRA_STATUS, status.name());
					bIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(bIntent);
				} else {
					Intent bIntent = new Intent();
					bIntent.setAction(ACTION_PLAYLIST_LOADED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					bIntent.putExtra(EXTRA_FILENAME, filename);
					bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(bIntent);
				}
			} else {
				// Reached for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a current playlist. Without one the result is ERROR_EXPANDING with
			// neither a filename nor an id.
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id;
				Playlist expanded = null;
				// Ids default to 0 when absent, and getStringArray(0) throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so the save then ends in ERROR_SAVING inside
				// savePlaylist.
				final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					final Resources res = getResources();
					if (res != null) {
						builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (builder != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descs = res.getStringArray(descsResId);
							final String[] types = res.getStringArray(typesResId);
							expanded = builder.addTracks(files, titles, descs, types).build();
						}
					}
				}
				// The expander's own cancelled state takes precedence over any built result.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					Intent bIntent = new Intent();
					bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					bIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					localBroadcastManager.sendBroadcast(bIntent);
					// The save runs after the EXPANDED broadcast, so status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Setting SAVING before the save lets onDestroy skip cancelling the loader used for
			// saving.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Lets callers seed the playlist that EXPAND and SAVE act on without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Stores the saving loader in the shared loader field, where onStartCommand can mark it
	 * cancelled. A null playlist or a missing filename produces ERROR_SAVING and an error
	 * broadcast without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		final String filename = fileName;
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		try {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction(ACTION_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set it first.
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(bIntent);
	}

	private void broadcastSaved(final String filename) {
		Intent bIntent = new Intent();
		bIntent.setAction(ACTION_PLAYLIST_SAVED);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(bIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel reaches a worker that is busy with an
		// earlier intent. The CANCEL intent is still passed to super and queued, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field feeds the broadcasts, and the persisted copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously, so a readStatus after this returns sees the new value.
		editor.commit();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Reads the persisted status, so the answer reflects the last status written even after the
	 * service is destroyed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
