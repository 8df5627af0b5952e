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

/**
 * An {@link IntentService} subclass for handling playlists.  It loads,
 * expands and saves playlists, and all operations asynchronously broadcast
 * a local notification when they complete.
 */
public class Audio442518_PlaylistManager extends IntentService {

    // Persistent status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Current playlist
	private static Playlist currentPlaylist;

    // Cancellation and running operations
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // Broadcasting
    private LocalBroadcastManager broadcastManager;

    /** Required default constructor. */
    public Audio442518_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio442518_PlaylistManager");
    }
	
	/**
     * Helper to create a load intent.  The intent will return a 
     * broadcast asynchronously when the load operation is completed.
     * <p>
     * If the playlist is loaded, the broadcast returned will be
     * PLAYLIST_LOADED with the PLAYLIST_ID and FILENAME extras.
     * If it is not loaded, the broadcast will be PLAYLIST_NOT_LOADED
     * with the STATUS and FILENAME extras.
     * If the load is cancelled or has no filename, an ERROR broadcast
     * with the STATUS extra and, where known, FILENAME is returned.
     * <p> 
     * @param context The context of the calling application
     * @param filename Name of the file the playlist is loaded from
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.action.LOAD", null, context, Audio442518_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
     
    	// Always 0 here, so loads started through this helper accept a playlist of any age; the
    	// 24-hour default in onHandleIntent only applies when the extra is absent.
    	long maxAgeMillisecs = 0;
        intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        
        return intent;
    }
    
	/**
	 * Loads playlist data.
	 *
	 * @param filename Name of the file the playlist is loaded from
	 * @param maxAgeMillisecs Maximum age of the playlist; 0 or less means any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
                // Taken before load so the time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();

            	loader.load(this, filename);
            	
            	// Neither cancelled nor failed?
                if (!loader.isCancelled() && !loader.isFailed()) {

                	// Determine age of playlist
                	long age = now - loader.timestamp;
                	
                	// If age is greater than max age, it's stale, so don't load
                	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	                    setStatus(PlaylistStatus.STALE);
                	}
                	else {
		                // Convert loader state into a playlist
		                playlist = loader.getPlaylist();
	                    setStatus(PlaylistStatus.FRESH);
	                    // Called inside loadPlaylist, so it runs even if a cancel arrives before
	                    // the result is broadcast.
	                    AudioService.onPlaylistLoaded(playlist);
                	}
                }
        	}
        	catch(FileNotFoundException fe) {
            	setStatus(PlaylistStatus.NOT_FOUND);
		    }
    	    catch (IOException ie) {
    	    	ie.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
    	
        return playlist;
    }
	
	/**
	 * Every action and broadcast string used by this service begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.";
	}
	
    /**
     * Reads the current playlist status from shared preferences.
     * <p>
     * @param context The context which will be used to read shared preferences.
     * @return The current status, if available; otherwise <code>UNKNOWN</code>.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// Preference file name and "STATUS" key must match those written by putStatus and
    	// setStatus.
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			// valueOf throws IllegalArgumentException for a name with no matching constant, so
    			// renaming a PlaylistStatus constant breaks statuses already stored.
    			result = PlaylistStatus.valueOf(statusName);
    		}
    	}
    	return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	// Static, so the playlist outlives each service instance and is shared by all of them.
    	Audio442518_PlaylistManager.currentPlaylist = playlist;
    }
    
	/**
	 * Saves playlist data.
	 *
	 * @param playlist <code>Playlist</code> object to persist.
	 * @param filename Name of the file the playlist will be saved to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename ends as ERROR_SAVING with no file written.
    	if (playlist == null || filename == null || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);        	
	        return;
		}
		
        setStatus(PlaylistStatus.SAVING);
        
        // Kept in the shared loader field so a CANCEL can reach it; onDestroy skips it while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
	        return;
		}

        try {
			loader.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);
	        broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);        	
		}
    }
	
	/**
	 * Handles the LOAD, EXPAND and SAVE actions.  EXPAND adds the file,
	 * title, description and track type arrays named by the resource ID
	 * extras to the current playlist, and optionally saves the result.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.action.LOAD".equals(action)) {
            	
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
                // 24*60*60*1000 = 86,400,000 ms, well inside int range.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // 24 hours
				if (filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);        	
			        return;
				}
				
                // Load current playlist data
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Broadcast results, unless cancelled

            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        	        setStatus(PlaylistStatus.CANCELLED_LOADING);
        	        broadcastError(filename, null);        	
            	} else if (playlist == null) {

                    Intent dataBroadcastIntent = new Intent();
                    dataBroadcastIntent.setAction("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    dataBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    dataBroadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS", status.name());
                    dataBroadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
            		// STATUS carries what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING, or
            		// still LOADING if the loader failed without throwing.
            		broadcastManager.sendBroadcast(dataBroadcastIntent);
            	} else if (playlist != null) {
            		playlistLoaded(playlist, filename);
            	}
                
            } else if ("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.action.EXPAND".equals(action)) {

            	setStatus(PlaylistStatus.EXPANDING);
                
            	Playlist playlistMin = getCurrentPlaylist();
            	if (playlistMin == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No filename or playlist ID is known yet, so the error carries only STATUS.
                    broadcastError(null, null);
                    return;
            	}
            	
            	String playlistId = null;
				int resFilesStringsId = 0;
				int resTitlesStringsId = 0;
				int resDescriptionsStringsId = 0;
				int resTrackTypesStringsId = 0;
				String filename = null;
            	boolean saveAfterExpanding = false; 
            	Playlist playlistExp = null;
                
            	if (playlistMin != null) {
                	playlistId = playlistMin.id;
                	
					resFilesStringsId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID", 0);
					resTitlesStringsId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID", 0);
					resDescriptionsStringsId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					resTrackTypesStringsId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
 	            }

				// Cancel?
            	if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
			    } else if (playlistMin != null) {
		            // Expand playlist
		            Resources res = this.getResources();
		            if (res != null) {
		            	expander = new Playlist.PlaylistExpander(playlistMin.id, playlistMin.name);
		        		if (expander != null) {
		        			// Each resource ID extra defaults to 0, which getStringArray rejects
		        			// with Resources.NotFoundException, so all four extras must be
		        			// supplied.
		        			String[] files = res.getStringArray(resFilesStringsId);
		        			String[] titles = res.getStringArray(resTitlesStringsId);
		        			String[] descriptions = res.getStringArray(resDescriptionsStringsId);
		        			String[] trackTypes = res.getStringArray(resTrackTypesStringsId);

		        			
		        			playlistExp = expander.addTracks(files, titles, descriptions, trackTypes).build();
		        		}		            	
		            }
			    }

            	// Cancelled or failed?
            	if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	        broadcastError(null, playlistId);
				} else if (playlistExp == null) { 
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);    
                } else {
        			setStatus(PlaylistStatus.EXPANDED);
        			// Notified with the expanded playlist.
        			AudioService.onPlaylistExpanded(playlistExp);
        			
                    // Broadcast the expanded playlist

                    if (playlistExp != null) {
                        Intent expandedBroadcastIntent = new Intent();
                        expandedBroadcastIntent.setAction("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Replaced before the broadcast so receivers calling getCurrentPlaylist
                        // see the expanded playlist.
                        Audio442518_PlaylistManager.setCurrentPlaylist(playlistExp);
                        expandedBroadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID", playlistExp.id);
                
                        // Broadcast this
                        broadcastManager.sendBroadcast(expandedBroadcastIntent);
                    }
                    
        			// Save it as well?
                	if (saveAfterExpanding) {
                		savePlaylist(playlistExp, filename);
                	}
                }

            } else if ("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.action.SAVE".equals(action)) {
                
            	// Set here as well as in savePlaylist so status reads SAVING even before the
            	// arguments are checked.
            	setStatus(PlaylistStatus.SAVING);
            	
    			final String filename = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
    			
                // Save current playlist data
    			savePlaylist(Audio442518_PlaylistManager.getCurrentPlaylist(), filename);
    			
            } else if ("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.action.CANCEL".equals(action)) {
                
            	// Handled in onStartCommand

            }
        }
    }
    
    /**
     * Handles cancel requests as soon as they arrive, rather than queuing
     * them: sets the cancelled flag, cancels any active loader or expander
     * and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.action.CANCEL".equals(action)) {
            	
            	// CANCEL is handled here on the main thread because IntentService runs queued
            	// intents one at a time; queued, it would only run after the work it is meant to
            	// stop.
            	cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
            	
            	// Stopping triggers onDestroy, which cancels whatever loader or expander is still
            	// running or pending.
            	stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, including CANCEL, which then
        // reaches the empty branch there.
        return super.onStartCommand(intent,flags,startId);
    	
    }
    
    private void broadcastError(String filename, String playlistId) {

        Intent dataBroadcastIntent = new Intent();
        dataBroadcastIntent.setAction("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.broadcast.ERROR");
        dataBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataBroadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
            dataBroadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
            dataBroadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
	
		broadcastManager.sendBroadcast(dataBroadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		
        Intent dataBroadcastIntent = new Intent();
        dataBroadcastIntent.setAction("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.broadcast.PLAYLIST_SAVED");
        dataBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataBroadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(dataBroadcastIntent);
	}
    
	private void putStatus(String key, PlaylistStatus value) {
		// Save to persistent storage for later processing
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new status as soon as this
				// returns; it runs on the worker thread.
				e.commit();
			}
		}
	}

    /**
     * Status is kept in memory for broadcasts and persisted so other components can poll it
     * through readStatus. Call this before broadcastError, which sends the in-memory value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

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

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// If saving, allow the loader to complete
    	if (this.status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
            	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
    	}
        if (expander != null) {
        	if (expander.isRunning() || expander.isPending()) {
            	expander.cancel();
        	}
        }
        super.onDestroy();

    }
    
	private void playlistLoaded(Playlist playlist, String filename) {
	
	    if (playlist != null) {
	        // Broadcast the loaded playlist
	
	        if (playlist != null) {
	            Intent dataBroadcastIntent = new Intent();
	            dataBroadcastIntent.setAction("com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            dataBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            
	            // Set before sending so receivers reading getCurrentPlaylist get this playlist.
	            Audio442518_PlaylistManager.setCurrentPlaylist(playlist);
	            dataBroadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
	            dataBroadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    
	            // Broadcast this
	            broadcastManager.sendBroadcast(dataBroadcastIntent);
	
	        }
	    }
	    
	}

}
