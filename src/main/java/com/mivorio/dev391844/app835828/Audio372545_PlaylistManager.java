/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, with cancel requests handled on the main thread in onStartCommand. Each step records a
 * PlaylistStatus both in a volatile field and under the "STATUS" key in private SharedPreferences,
 * so the static helpers can read progress from any Context. A successful load or expand replaces
 * the static loadedPlaylist, tells AudioService and sends a local broadcast. Expansion builds a
 * new playlist from the loaded one plus four string-array resources, and can then save it.
 * Failures and cancels are reported through the ERROR or NOT_LOADED broadcasts, which carry the
 * status name.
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

public class Audio372545_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance while the process lives; load and expand
	 * write it, and save and expand read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader store;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel request in onStartCommand; the load and expand handlers check it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	// Actions, broadcasts and preferences use this prefix; extras use EXTRA_PACKAGE_NAME
	private static final String PACKAGE_NAME = "com.mivorio.dev391844.app835828.Audio372545.PlaylistManager";

	private static final String EXTRA_PACKAGE_NAME = "com.mivorio.dev391844.app835828.PlaylistManager";

	private static final String SHARED_PREFS_FILE = PACKAGE_NAME;

	// actions
	private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";

	private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";

	private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";

	private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

	// extras
	private static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";

	/**
	 * A value of 0, as createLoadIntent sends, turns off the age check; when the extra is absent
	 * the load handler uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME
			+ ".extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;

	// broadcasts
	private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Mirrors the persisted status; the error broadcasts copy its name, so it must be set before
	 * they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PLAYLIST_ID_EXTRA = EXTRA_PACKAGE_NAME
			+ ".extra.PLAYLIST_ID";
	/**
	 * Holds the same string as EXTRA_FILENAME, so reply broadcasts and requests share one key.
	 */
	private static final String FILENAME_EXTRA = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
	private static final String STATUS_EXTRA = EXTRA_PACKAGE_NAME + ".extra.STATUS";

	public Audio372545_PlaylistManager() {
		super("Audio372545_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				SHARED_PREFS_FILE, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * Max age 0 makes loadPlaylist skip the staleness check, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filepath) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio372545_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filepath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The loader is stored in the field before load runs so a cancel can reach it mid-load. The
     * time is taken before loading, so the age is measured from the start: with maxAge 86,400,000
     * and a timestamp 25 hours old, age is 90,000,000, which is over the limit, giving STALE and
     * null. A timestamp in the future gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(final String path, final long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
		if (store != null) {
            try {
                final long now = System.currentTimeMillis();
                store.load(this, path);
                // Returns without setting a status, so the caller's LOADING stays in place and is
                // what the NOT_LOADED broadcast reports.
                if (store.isCancelled() || store.isFailed()) {
                    return null;
                }
                if (maxAgeMillis > 0) {
                    long ageMillis = now - store.timestamp;
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                result = store.getPlaylist();
                setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before onHandleIntent stores it in
				// loadedPlaylist.
				AudioService.onPlaylistLoaded(result);
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

	/**
	 * A null playlist, a null or empty path, or an IOException all end at ERROR_SAVING with an
	 * error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(path);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// Fall through
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	/**
	 * The field and the preference are updated together; commit writes synchronously, so static
	 * readers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String extra, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(extra, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional; the status tells which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( STATUS_EXTRA, status.name());

		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}

		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		broadcastManager.sendBroadcast(intent);

	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Matches the prefix of actions, broadcasts and the preferences file, but not of the extras,
	 * which use EXTRA_PACKAGE_NAME.
	 */
	public static String getPrefix() {
		return PACKAGE_NAME + ".";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so onCreate must run before any request is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled unless a save is under way, so a
		// save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isPending() || store.isRunning()) {
				store.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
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
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (path != null && !"".equals(path)) {
                    Playlist playlist = loadPlaylist(path, maxAgeMillis);
                    // A cancel is detected from the flag, the loader state or a cancelled expander
                    // from an earlier request, and it wins even when a playlist came back.
                    boolean canceledLoading = cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled());
					if (canceledLoading) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
                    } else if (playlist != null) {
						if (playlist != null) {
							Intent answerIntent = new Intent();
							answerIntent
									.setAction(Audio372545_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							answerIntent.putExtra(Audio372545_PlaylistManager.FILENAME_EXTRA, path);
							answerIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(answerIntent);
						}
					} else {
						// Status here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader failed or was cancelled without throwing.
						Intent answerIntent = new Intent();
						answerIntent.setAction(Audio372545_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						answerIntent.putExtra(Audio372545_PlaylistManager.STATUS_EXTRA, status.name());
						answerIntent.putExtra(FILENAME_EXTRA, path);
						broadcastManager.sendBroadcast(answerIntent);
					}
				} else {
					// No file to read
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					Playlist newPlaylist = null;
	                // A missing resource id reads as 0, and getStringArray rejects 0 with
	                // Resources.NotFoundException, so all four ids must be supplied.
	                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename keeps it on if
					// requested, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (oldPlaylist != null) {
	                    Resources resources = getResources();
	                    if (resources != null) {
							// The expanded playlist keeps the old playlist's id and name.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] fileList = resources.getStringArray(fileResId);
	                            String[] titleList = resources.getStringArray(titleResId);
	                            String[] descrList = resources.getStringArray(descrResId);
								String[] typeList = resources.getStringArray(typeResId);
								// Copying the playback settings lets the expanded playlist play
								// on as the old one did.
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								newPlaylist = expander.addTracks(fileList, titleList, descrList, typeList)
										.build();
							}
						}
					}
					// Checked after building, so a cancel that arrives during the build overrides
					// the new playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist, before loadedPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent answerIntent = new Intent();
							answerIntent
									.setAction(Audio372545_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The loaded playlist is replaced only after AudioService has been
	                        // told.
	                        loadedPlaylist = newPlaylist;
							answerIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
							broadcastManager.sendBroadcast(answerIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
	                } else {
	                    // Something has gone wrong
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no loaded playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String path = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, path);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the service to stop, which leads to onDestroy cancelling anything
				// still running.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, so it also reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
