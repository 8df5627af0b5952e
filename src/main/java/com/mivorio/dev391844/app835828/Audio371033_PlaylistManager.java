/*
 * Runs playlist work on a background worker: loading a saved playlist, expanding the current
 * playlist with tracks from string-array resources, and saving it. Each outcome goes out as a
 * local broadcast. Each status change is also written to SharedPreferences, so the static helpers
 * can report progress without a service instance. onHandleIntent chooses the work by intent
 * action, and the playlist in use sits in a static field that LOAD and EXPAND replace and SAVE
 * reads. CANCEL is handled in onStartCommand on the main thread. It sets flags that the worker
 * checks after loading or expanding, so a cancelled job reports an error instead of its result.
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

public class Audio371033_PlaylistManager extends IntentService {
	/**
	 * Latest status. setStatus keeps it equal to the stored value, and broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL in onStartCommand; the shown code never resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance that produced it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio371033_PlaylistManager() {
		super("Audio371033_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist. An intent without this extra would
	 * instead get the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.action.LOAD", null, context,
				Audio371033_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns a playlist only if the load was not cancelled, did not fail, and is young enough;
	 * otherwise it returns null. A FileNotFoundException gives NOT_FOUND, and any other
	 * IOException gives ERROR_LOADING. If the loader reports cancelled or failed without throwing,
	 * the status stays LOADING. Example: a limit of 86,400,000 ms with a file saved 172,800,000 ms
	 * ago gives STALE. A negative age means a timestamp in the future, which also counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long validityCheckInMs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (this.loader != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					long lastModified = this.loader.timestamp;
					long checkInterval = now - lastModified;
					// A saved playlist older than the allowed age is not used
					if (validityCheckInMs > 0
							&& (checkInterval < 0 || checkInterval > validityCheckInMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist();
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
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
	 * Falls back to UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(
				"com.mivorio.dev391844.app835828.Audio371033.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every action and broadcast string used here starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio371033_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. A successful save sets SAVED, broadcasts PLAYLIST_SAVED and returns before the
	 * error path. An IOException falls through to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}

	/**
	 * Stores the status both in memory and in preferences, so readStatus from other components
	 * sees the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);		
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev391844.app835828.Audio371033.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after this call already sees
				// the new status.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so receivers can tell cancellation from failure. The filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);			
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads stored preferences, so this works even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is not cancelled, so a write already under way can finish. Only a
	 * pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved playlist older than one day counts as stale.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A cancelled load reports an error instead of its result
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so a receiver that calls
								// getCurrentPlaylist gets the playlist named in the broadcast.
								Audio371033_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME",
										filename);
								broadcastIntent.putExtra(
										"com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								this.broadcastManager
										.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// This status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader was cancelled or failed without throwing.
							broadcastIntent.putExtra(
									"com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS",
									this.status.name());
							broadcastIntent.putExtra(
									"com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME",
									filename);
							this.broadcastManager
									.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without trying to
					// load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					Playlist newPlaylist = null;
					// An absent extra gives resource id 0 for this and the three ids below.
					int filesResourceId = intent
							.getIntExtra(
									"com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResourceId = intent
							.getIntExtra(
									"com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResourceId = intent
							.getIntExtra(
									"com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResourceId = intent
							.getIntExtra(
									"com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
					// "".equals is false for null, so a null filename can still ask for a save;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent
							.getBooleanExtra(
									"com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the id and name of the current one.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] files = res
										.getStringArray(filesResourceId);
								String[] titles = res
										.getStringArray(titlesResourceId);
								String[] descriptions = res
										.getStringArray(descriptionsResourceId);
								String[] trackTypes = res
										.getStringArray(trackTypesResourceId);
								
								newPlaylist = this.expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
			    		}
					}
					// Cancellation is checked after build, so a cancel during expansion wins over
					// a built playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before it becomes current and before
						// the broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);	
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before the broadcast, so receivers can
							// read it.
							newPlaylist = Audio371033_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent
									.putExtra(
											"com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after PLAYLIST_EXPANDED has been sent, so listeners see the
						// expansion before PLAYLIST_SAVED or a save error.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio371033_PlaylistManager.getCurrentPlaylist();
				final String filename = intent
						.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL act on the job in
	 * progress instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev391844.app835828.Audio371033.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Asks the service to stop, which reaches onDestroy and its own cancellation
				// checks.
				stopSelf();
			}
		}
		// Queues every intent, CANCEL included; onHandleIntent does nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
