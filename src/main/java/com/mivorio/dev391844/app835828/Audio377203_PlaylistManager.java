/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Progress is tracked as a PlaylistStatus. A load reads
 * a file through Playlist.PlaylistLoader, rejects it when it is older than the requested age, and
 * stores the result in the static currentPlaylist. An expand rebuilds that playlist from four
 * string-array resources through Playlist.PlaylistExpander and can save it straight afterwards.
 * Every status change is also committed to shared preferences, so the static is* helpers can read
 * it from any Context, and cancel intents act in onStartCommand by flagging the running loader or
 * expander.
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

public class Audio377203_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share this prefix; getActionPrefix returns it followed by
	 * "PlaylistManager.".
	 */
	private static final String PACKAGE = "com.mivorio.dev391844.app835828.Audio377203.";
	private static final String ACTION_LOAD = PACKAGE + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE + "PlaylistManager.action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process see them;
	 * ERROR and NOT_LOADED carry EXTRA_STATUS with the status name.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE + "PlaylistManager.broadcast.ERROR";

	// Extras use a prefix without the audio feature id
	private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app835828.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PACKAGE_PREFS = "com.mivorio.dev391844.app835828.Audio377203.PlaylistManager";	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance. Successful loads and expands set it,
	 * expand and save read it, and getCurrentPlaylist and setCurrentPlaylist expose it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audio377203_PlaylistManager() {
		super( "Audio377203_PlaylistManager" );
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio377203_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super
		.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader holds the save loader from savePlaylist, so it is not marked
		// cancelled; in every case only a pending or running loader or expander is stopped.
		if ( status != PlaylistStatus.SAVING )
			if ( loader != null && ( loader.isPending() || loader.isRunning() ) )
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent == null )
			return;
		String action = intent.getAction();
		// In the load path, an empty name, a cancellation, a missing or stale file and a success
		// each end in their own broadcast.
		if ( ACTION_LOAD.equals( action ) ) {
			setStatus( PlaylistStatus.LOADING );
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			long maxAgeMillisecs;
			// Defaults to one day
			maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ( 1000 * 60 * 60 * 24 ) );
			if ( filename == null || "".equals( filename ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
			// This is checked before the null test, so a cancel during loading yields an ERROR
			// broadcast with CANCELLED_LOADING even if a playlist was read.
			if ( cancelled
				|| ( loader != null && loader.isCancelled() )
				|| ( expander != null && expander.isCancelled() ) ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			if ( playlist == null ) {
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported failure without
				// throwing.
				Intent bcast = new Intent();
				bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra( EXTRA_STATUS, status.name() );
				bcast.putExtra( EXTRA_FILENAME, filename );
				broadcaster.sendBroadcast(bcast);
				return;
			}
			if ( playlist != null ) {
				Intent bcast = new Intent();
				bcast.setAction(BROADCAST_PLAYLIST_LOADED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting, so receivers that call getCurrentPlaylist see the
				// new playlist.
				currentPlaylist = playlist;
				bcast.putExtra( EXTRA_FILENAME, filename );
				bcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
				broadcaster.sendBroadcast(bcast);
			}
			return;
		} else if ( ACTION_EXPAND.equals( action ) ) {
			// The expand path needs a playlist from an earlier load or from setCurrentPlaylist.
			setStatus( PlaylistStatus.EXPANDING );
			Playlist playlist = currentPlaylist;
			if ( playlist == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			String playlistId = playlist.id;
			// Each id must name a string-array resource; a missing extra defaults to 0.
			int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			String filename = intent.getStringExtra( EXTRA_FILENAME );
        	// An empty filename turns off the follow-up save. A null filename passes this test,
        	// but savePlaylist then reports ERROR_SAVING.
        	final boolean saveAfterExpanding =
        			!"".equals( filename )
        			&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
			Playlist expanded = null;
			if ( cancelled ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
			} else {
				Resources res = getResources();
				if ( res != null ) {
					// Kept in the field so onStartCommand and onDestroy can cancel it; the shuffle
					// and repeat modes are copied from the source playlist.
					expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
					if ( expander != null ) {
						final String[] files = res.getStringArray( filesResId );
						final String[] titles = res.getStringArray( titlesResId );
						final String[] descriptions = res.getStringArray( descriptionsResId );
						final String[] streamTypes = res.getStringArray( trackTypesResId );
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expanded =
								expander.addTracks( files, titles, descriptions, streamTypes )
							.build();
					}
				}
			}
			// A cancel from onStartCommand during addTracks or build is caught here and reported
			// in place of the expanded result.
			if ( expander != null && expander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
				return;
			}
			if ( expanded != null ) {
				setStatus( PlaylistStatus.EXPANDED );
				// AudioService is told about the expanded playlist before the broadcast goes out.
				AudioService.onPlaylistExpanded( expanded );
				if ( expanded != null ) {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					bcast.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
					broadcaster.sendBroadcast(bcast);
				}
				// Runs on the same worker thread, so the status moves through EXPANDED, SAVING,
				// then SAVED or ERROR_SAVING before the next queued intent is handled.
				if ( saveAfterExpanding ) {
					savePlaylist( expanded, filename );
				}
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
			}
			return;
		} else if ( ACTION_SAVE.equals( action ) ) {
			setStatus( PlaylistStatus.SAVING );
			// Saves whatever playlist is current; if there is none, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist( playlist, filename );
			return;
		} else if ( ACTION_CANCEL.equals( action ) ) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {
		        cancelled = true;
		        if ( loader != null ) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		        if ( expander != null ) expander.cancel();
		        stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);		
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// The time is taken before loading, so age is measured from the start of this
				// call. Example: a timestamp 2 hours earlier with a max age of one day gives
				// 7,200,000 ms, which is under 86,400,000, so the playlist is FRESH.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				long mSecsSinceDownload = now - loader.timestamp;	        	
	        	// A negative age, meaning a timestamp in the future, also counts as stale; a max
	        	// age of 0 or less skips the check.
	        	if ( maxAgeMillisecs > 0L && ( mSecsSinceDownload < 0L || mSecsSinceDownload > maxAgeMillisecs ) ) {
	        		setStatus( PlaylistStatus.STALE );
	        		return playlist;
	        	}
	        	playlist = loader.getPlaylist();
	        	setStatus( PlaylistStatus.FRESH );
	        	AudioService.onPlaylistLoaded( playlist );
			}
		} catch (FileNotFoundException e) {
			// A missing file is recorded as NOT_FOUND and other I/O errors as ERROR_LOADING; both
			// cases return null.
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename. A failed precondition or an
	 * IOException ends in ERROR_SAVING and an ERROR broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			// Replaces the loader field, so a later cancel or onDestroy sees this save loader.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null ) {
				try {
					loader.save(this, filename);
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * Reads the last status written by any service instance, or UNKNOWN if nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PACKAGE_PREFS, Context.MODE_PRIVATE);
		if ( prefs != null ) {
			if ( prefs.contains(PREF_STATUS) ) {
				status = PlaylistStatus.valueOf(
					prefs.getString(
							PREF_STATUS
							, status.name()
							)
						);
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading here, and in isSavingOrExpanding as saving as well.
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return ( status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * The field and the preference are updated together; broadcasts read the field and the static
	 * helpers read the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFS, Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				edit.putString( key, status.name() );
				// commit writes synchronously, so the stored status is current before the next
				// broadcast is sent.
				edit.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must treat them as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The result ends with "Audio377203.PlaylistManager.", which is the common start of every
	 * action and broadcast name here.
	 */
	public static String getActionPrefix() {
		return PACKAGE + "PlaylistManager.";
	}
	
}
