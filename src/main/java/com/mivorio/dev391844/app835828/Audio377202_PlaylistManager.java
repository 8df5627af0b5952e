/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND adds tracks from resource arrays to the current playlist, and SAVE writes the
 * current playlist to a file. Each job records its progress through setStatus, both in the status
 * field and in private shared preferences, then reports its outcome as a local broadcast.
 * broadcastError sends the status set last, so a status must be set before it is called. The
 * loaded or expanded playlist is kept in a static field that other classes read and replace
 * through getCurrentPlaylist and setCurrentPlaylist.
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

public class Audio377202_PlaylistManager extends IntentService
{
	/**
	 * Prefixes every action and broadcast name; getActionPrefix exposes it so receivers can match
	 * them, while extras use a separate prefix.
	 */
	private static final String PREFIX = "com.mivorio.dev391844.app835828.Audio377202.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app835828.PlaylistManager.extra.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PREFERENCES_NAME = "com.mivorio.dev391844.app835828.Audio377202.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Written by the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. A new loader is made for each load and each save, so the field holds the
	 * latest one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status set; setStatus also stores it in shared preferences so the static checks such as
	 * isExpanding can read it without this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static so it outlives one service instance; a load or expansion sets it, and EXPAND and SAVE
	 * use it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL command and not cleared anywhere in this class, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() 
	{
		return PREFIX;
	}
   
    public Audio377202_PlaylistManager() 
	{
        super("Audio377202_PlaylistManager");
    }

	/**
	 * Builds a LOAD intent for the given file that accepts a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio377202_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check, because loadPlaylist only tests ages when
		// the limit is above 0; without this extra the limit defaults to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is also used for saving, so while the status is SAVING it is left alone and the
		// save can finish; any other running or pending loader is marked cancelled.
		if (((PlaylistStatus.SAVING != status))
				&& (null != loader)
				&& (loader.isRunning() || loader.isPending())
				)
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles CANCEL right away instead of queueing it behind the running work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent works through queued
			// intents one at a time, so catching CANCEL here reaches work already in progress.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// CANCEL is passed on as well and so gets queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before any check so the static status readers see the load as
				// begun.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);  
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A load cut short by CANCEL is reported as CANCELLED_LOADING rather than as a
				// missing playlist.
				if (cancelled || (null != loader && loader.isCancelled())
						|| (null != expander && expander.isCancelled())
						)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != playlist)
				{
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					// No playlist and no cancellation: the broadcast carries whichever status
					// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent rsp = new Intent();
					rsp.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					rsp.addCategory(Intent.CATEGORY_DEFAULT);
					rsp.putExtra(EXTRA_STATUS, status.name());
					rsp.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(rsp);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on whatever playlist an earlier load or expansion left in the
				// static field; without one it fails at once.
				final Playlist basePlaylist = currentPlaylist;
				if (null == basePlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Taken before expanding so the error broadcasts below name the base playlist.
				String playlistId = basePlaylist.id;
				
				Playlist expandedPlaylist = null;
				// Each extra is the id of a string array resource; the four arrays are read and
				// handed to addTracks together.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename that is not empty; savePlaylist
				// reports an error if the filename is missing.
				final boolean shouldSavePlaylistAfterExpanding = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				}
				else if (null != basePlaylist)
				{
					Resources r = getResources();
					if (null != r)
					{
						// Kept in the field before the work starts so a CANCEL arriving during
						// addTracks can call cancel on it.
						expander = new Playlist.PlaylistExpander(basePlaylist.id, 
								basePlaylist.name
								);
						if (null != expander)
						{
							final String[] fileUrls = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
								expandedPlaylist = expander.addTracks(
									fileUrls, titles, 
									descriptions, 
									trackTypes
									).build();
						}
					}
				}
				
				// A cancel that came during addTracks or build is checked before the result is
				// used.
				if (null != expander && expander.isCancelled())  
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (null != expandedPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then the static playlist is replaced and its id
					// broadcast, so receivers calling getCurrentPlaylist get the expanded one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (null != expandedPlaylist)
					{
						Intent rsp = new Intent();
						rsp.setAction(BROADCAST_PLAYLIST_EXPANDED);
						rsp.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						rsp.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(rsp);
					}
					if (shouldSavePlaylistAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever the static current playlist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Saves the playlist to the given file. A missing playlist or filename is reported
	 * as a saving error.
	 * @param playlist (current/expanded) playlist
	 * @param filename (name of file to save)
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist for writing and is kept in the field; onDestroy leaves it
		// running because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null != loader)
		{
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * @return loaded playlist if any and sets its status
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader)
		{
			try 
			{
				// The time is taken before reading, so the age is measured from the start of the
				// load.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Only test against expiration limit if not cancelling loader.
					final long age = currentTimeMillis - loader.timestamp;
					// A future timestamp, which gives a negative age, is also stale. Example:
					// with a limit of 86400000 and a file from 25 h ago, age is 90000000, so the
					// status is STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					{
						// Only a fresh playlist is returned and announced to AudioService; stale,
						// cancelled or failed loads return null.
						playlist = 
								loader.getPlaylist();
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is a subclass of it; a missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
				c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN; a stored name is turned back into the enum with valueOf.
		if (null != preferences && preferences.contains(STATUS_KEY))
		{
			final String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// Broadcasts from this instance use the field, and the stored copy serves the static
		// status checks.
		this.status = status;
		
		writeStatus(STATUS_KEY, status);
	}
	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent rsp = new Intent();
		rsp.setAction(BROADCAST_PLAYLIST_SAVED);
		rsp.addCategory(Intent.CATEGORY_DEFAULT);
		rsp.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(rsp);
	}
	
	/**
	 * Broadcast playlist loaded event and make the playlist the current one.
	 * @param playlist
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		Intent rsp = new Intent();
		rsp.setAction(BROADCAST_PLAYLIST_LOADED);
		rsp.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before sending so a receiver that calls getCurrentPlaylist gets this playlist.
		Audio377202_PlaylistManager.currentPlaylist = playlist;
		
		rsp.putExtra(EXTRA_FILENAME, filename);
		rsp.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(rsp);
	}
	
	/**
	 * Broadcasts the current status as an error.
	 * @param filename added to the broadcast if not null
	 * @param playlistId added to the broadcast if not null
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent rsp = new Intent();
		rsp.setAction(BROADCAST_ERROR);
		rsp.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the error status first.
		rsp.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			rsp.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			rsp.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(rsp);
	}
	
	private void writeStatus(String argStatusKey, PlaylistStatus argStatus)
	{
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != preferences)
		{
			SharedPreferences.Editor edits = preferences.edit();
			if (null != edits)
			{
				edits.putString(argStatusKey, argStatus.name());
				// commit writes synchronously, so the stored status is updated before the caller
				// goes on to broadcast.
				edits.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio377202_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * @return if either loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		// Reads the stored status, so it works from any component without a running service.
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return if expanding.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return if either saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets other classes replace the playlist that EXPAND and SAVE use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio377202_PlaylistManager.currentPlaylist = playlist;
	}
}
