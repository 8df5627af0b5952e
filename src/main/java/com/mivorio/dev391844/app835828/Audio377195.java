/*
 * Shows one fixed playlist of audio tracks with a player bar (seek bar, times, title, play/pause,
 * previous/next, shuffle and repeat toggles), and gives each row a context menu for playing,
 * caching, ringtones and sharing. In onStart the activity binds to AudioService for playback and
 * to AudioCacheService for downloads, and registers four local broadcast receivers; onStop undoes
 * all of these, so the service fields are usable only between those calls. The playlist is either
 * built straight from resource arrays or, when expandable, loaded and expanded by
 * Audio377195_PlaylistManager, which answers through PlaylistManagerReceiver. Shuffle and repeat
 * modes are stored in shared preferences and pushed to both the local playlist and the service's
 * playlist. CacheSyncTask reconciles the cache service's per-track records with the files on disk
 * and with the player state, and the rows are redrawn when something changed.
 */
package com.mivorio.dev391844.app835828;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control bar and the adapter's row-click and
 * context-menu callback, so every button id and menu group is dispatched inside this class.
 */
public class Audio377195 extends MivorioActivity implements 
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();
	/**
	 * Background colour from onToolbarSwatchReady, painted onto the music controls overlay.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it survives
	 * recreation through the instance state; comparing it with the no_track string tells "no title
	 * yet" from a real title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs at a time: syncCache cancels the previous task and onStop cancels and
	 * clears it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog; prepareTrackInfoDialog resets it to 0 for every new lookup.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 shows; a section is hidden whenever its string
     * is null or empty, and setTrackInfo always leaves artist, album and year empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose info lookup is under way; it is saved as a parcelable so that after recreation
	 * onCreate treats the dialog as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask activeInfoTask;
	/**
	 * Uri that isNewHtml refuses; a live stream with this uri gets the info dialog without a
	 * metadata fetch. It is volatile so a write from another thread is visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need expanding by the playlist manager; then the list is loaded
	 * from and saved to the json file instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present; consumed by
     * whichever of onServiceConnected and refreshTrackList sees both first.
     */
    private boolean playFirstOnConnect;
	private boolean configurationChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh progress should show but the menu item does not exist yet;
	 * onCreateOptionsMenu honours it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item at all; only expandable playlists need it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; both the OK button and cancel clear
	 * it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController pendingCacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Resource id of the app name used as share text when a track gives none; -1 means it has not
	 * been looked up yet.
	 */
	int appImageResId = -1;
	/**
	 * Pending ringtone request: code 1, 2 or 3 (ringtone, notification, alarm) and the row index.
	 * Both are -1 when nothing waits, and every dialog, permission or settings outcome resets
	 * them.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both icon colours are replaced by applyThemeColor during onCreate; selected goes on play,
	 * pause, skip buttons and times, default on the shuffle and repeat indicators when they are
	 * off.
	 */
	private int selectedIconColor = -536870913;
	private int defaultIconColor = -536870913;
	/**
	 * serviceBinding stops onStart from calling bindService again while a bind is already in
	 * flight; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context menu entries and their handlers, so turning one off hides
	 * the entry and ignores a stale selection of it.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	private boolean blinkState = false;
	/**
	 * Created during construction on the main thread, so runnables posted from task callbacks run
	 * on the main thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotationValue = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is started once
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

	/**
	 * Runs on connect: takes the service out of the binder, refreshes the bar and reconciles the
	 * service's playlist with this screen's one.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A paused service playing this list makes the elapsed time blink, just as a Paused
			// broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks simply takes this list, starting from position 0
				// without resuming saved progress.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					// As when the list arrives later, a requested track never interrupts playback.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			// Indicators are redrawn here because getShuffleMode and getRepeatMode may fall back
			// to the service's modes now that it is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * The cache connection selects the shared cache file and hands this screen's own file to
	 * mergeAndDelete before starting a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio377195_cache.dat");
			// The sync must come after audioCacheService is set, because CacheSyncTask does
			// nothing while that field is null.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing audioCacheService here makes every menu action fall back to sending intents
			// to AudioCacheService instead of calling it directly.
			cacheBound = false;
			audioCacheService = null;
			pendingCacheRequest = null;
		}
	};

	/**
	 * Brings the rows' cache records up to date in the background; a run still going is
	 * cancelled first.
	 */
	private void syncCache() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads playlist, cache service and player through this reference when it runs,
		// not when it is created.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Toggles the elapsed-time view between visible and invisible on each tick, which is the
	 * paused look; stopBlinking stops it and leaves the view visible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
    	public void run() {
        	if (currentTimeView != null) {
        	    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        	    blinkState = !blinkState;
        	}
    	}});

	/**
	 * Refreshes the seek bar and elapsed time, then schedules itself again 1000 ms later only
	 * while the service is playing, so pausing or stopping ends the chain on its own.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			// A position of -1 means the service has none; the text then shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
        }
	};

   /**
    * Builds the share text for an item. Album, artist and year go in brackets after the
    * title, in that order. For example, title "Intro" with artist "Band" and year "1999" gives
    * "Intro (Band, 1999)". Link items get their uri appended after a space.
    */
   private String formatNowPlaying(AudioItem item) {
        // With an album the brackets read album, artist, year; for example title "Intro", album
        // "Live", year "1999" gives "Intro (Live, 1999)". Empty strings count as absent.
        String title = item != null ? item.title : "";
        if (title != null && title.length() > 0 && item != null) {
            String albumTitle = item.album;
            boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
            String artistName = item.artist;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            String yearText = item.year;
            boolean hasYear = yearText != null && yearText.length() > 0;
            boolean hasAlbumInfo = hasAlbum || hasArtist || hasYear;
            if (hasAlbumInfo) {
                title += " (";
                if (hasAlbum) {
                    title += albumTitle;
                    if (hasArtist) {
                        title += ", " + artistName;
                    }
                    if (hasYear) {
                        title += ", " + yearText;
                    }
                } else if (hasArtist) {
                    title += artistName;
                    if (hasYear) {
                        title += ", " + yearText;
                    }
                } else if (hasYear){
                    title += yearText;
                }
                title += ")";
            }
            // A link item gets its uri after the text, so "Intro" with uri "u" becomes "Intro u".
            if (item.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else {
            // With no title the uri alone is used, and a null item or uri gives an empty string;
            // the listening_to template wraps the result in both cases.
            title = item != null ? item.uri : "";
            if (title == null || title.length() == 0) {
                title = "";
            } else {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

	/**
	 * Second step of a ringtone request, after any write-settings grant: makes sure external
	 * storage may be written, then calls setAsRingtone. The code and index are stored first
	 * because the permission answer arrives later in onRequestPermissionsResult.
	 */
	private void saveTrackWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// The system asks for a rationale when the user refused before, so the explanation
			// dialog comes first; only OK goes on to the system request, while Cancel or dismissal
			// drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
        			public void onClick(DialogInterface dialogInterface, int i) {
        				switch (i) {
        					case DialogInterface.BUTTON_POSITIVE:
								// Ends with a call to onRequestPermissionsResult
								ActivityCompat.requestPermissions(Audio377195.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            					break;
        					case DialogInterface.BUTTON_NEGATIVE:
            					permissionRequestCode = -1;
            					pendingItemIndex = -1;
            					break;
        					default:
            					permissionRequestCode = -1;
            					pendingItemIndex = -1;
        					}
    				}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// Ends with a call to onRequestPermissionsResult
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission has already been granted
        	switch (requestCode) {
        		case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
        		case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
        		case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
        	}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
    }

	/**
	 * Asks the playlist manager service to read the saved json playlist, passing the age limit
	 * along; its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.action.LOAD", null, this, Audio377195_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio377195_playlist.json");
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog strings from a stream metadata result. With a real result the title becomes
	 * item title, blank line, result title (for example "Radio", "", "Song"), and the stream
	 * section lists online or offline (status 0 means offline), current and unique listeners,
	 * peak, maximum and bitrate, one per line. DownloadResult.empty() is recognised by reference
	 * and is treated like null.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String message;
		if (result != null && result != DownloadResult.empty()) {
			String br = System.getProperty("line.separator");
			trackInfoTitle = result.getTitle().length() > 0 ? item.title + br + br + result.getTitle() : item.title;
			message = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
				getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
				getString(R.string.metadata_max_listeners, result.maxListeners) + br +
				getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			message = "";
		}
		trackInfoShoutcast = message;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup ends: clears the lookup state at once, then posts the dialog work to
	 * the main thread. The progress dialog 3 is removed and dialog 2 is rebuilt from the fresh
	 * strings.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		activeInfoTask = null;
		pendingItem = null;
		if (handler != null) {
              	  handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						setTrackInfo(item, result);
						prepareTrackInfoDialog();
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(item.uri);
					}
              	  });
		}
	}

	/**
	 * The lookup is over: no task runs and no item waits for it.
	 */
	void clearPendingTrackInfo() {
		activeInfoTask = null;
		pendingItem = null;
	}

	/**
	 * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL and any other mode show the plain shuffle icon in the default colour; SHUFFLE
	 * keeps the drawable and tints it with the selected colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int colorID;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorID = defaultIconColor;
					break;
				case SHUFFLE:
					colorID = selectedIconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(colorID, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, persists it under
	 * PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled separately only if its order differs from the local one
			// just shuffled; when both are the same object or already match, one order is kept for
			// both.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
	            editor.putString("PLAYLIST_MODE", mode.name());
	            // commit writes synchronously, so the mode is stored before getShuffleMode reads
	            // it back.
	            editor.commit();
	        }
        }

        if (message != null && message.length() > 0) {
			// Menu choices pass null and so show no toast; the indicator button passes a message.
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is drawn
	 * in the default colour and the two repeat modes in the selected colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorID;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorID = defaultIconColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorID = selectedIconColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(color);
					colorID = selectedIconColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(colorID, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, redraws the indicator and persists it
	 * under REPEAT_MODE, mirroring setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
	            editor.putString("REPEAT_MODE", mode.name());
	            editor.commit();
	        }
        }

        if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener serves both buttons and switches on the button id; the cancel listener
	 * covers back or outside taps, which no button reports.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Playing only counts when the service plays this screen's list, and exactly one of play and
	 * pause is visible at any time. The views are looked up lazily because onStop and onCreate
	 * order may leave them unset.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean fileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0 &&
			new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Returns false for a null uri and for the uri kept in lastBadHtml, and true otherwise.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * First step of a ringtone request on devices where Settings.System.canWrite is false:
	 * explains, then opens the system write-settings screen for this package with request code 50,
	 * which onActivityResult picks up.
	 */
	private void requestWriteSettings(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
        	public void onClick(DialogInterface dialogInterface, int i) {
        		switch (i) {
        			case DialogInterface.BUTTON_POSITIVE:
        				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    	intent.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
            			startActivityForResult(intent, 50);
            			break;
        			case DialogInterface.BUTTON_NEGATIVE:
            			permissionRequestCode = -1;
            			pendingItemIndex = -1;
            			break;
        			default:
            			permissionRequestCode = -1;
            			pendingItemIndex = -1;
        			}
    			}
			}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
			});
	}

	// Points the service at the given playlist, keeping the service's current track if it is in it
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service holds the current playlist object itself, its current index is
				// kept. If it plays an unrelated playlist, the service is left alone entirely.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index can point at a different item than the one it plays;
					// then the playing item is searched in the new list, first by item and then by
					// uri. For example, an item playing at index 4 of the old list and found at 2
					// in the new one makes index 2 current.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem servicePlaylistCurrentItem = audioService.getCurrentItem();
						if (servicePlaylistCurrentItem != null) {
							trackIndex = newPlaylist.indexOf(servicePlaylistCurrentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(servicePlaylistCurrentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list inherits the service's player state so its rows show the right play
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast object is reused, so a new message replaces the shown one instead of queuing
	 * behind it.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A themeColor of -1 means "take the toolbar theme's primary colour"; if the theme cannot be
	 * resolved either, the previous selected colour stays. The default colour is then derived from
	 * the selected one through the theme's secondary colour.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int defaultToolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (defaultToolbarThemeID != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, defaultToolbarThemeID));
				selectedIconColor = themeColor;
			}
		} else {
			selectedIconColor = themeColor;
		}

		defaultIconColor = selectedIconColor;
		int defaultToolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (defaultToolbarThemeID != 0) {
			defaultIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, defaultToolbarThemeID),
        		        selectedIconColor);
		}

		ImageView image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(selectedIconColor);
		}
		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(selectedIconColor);
		}
		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(selectedIconColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid row, not a live
	 * stream, and for the ringtone type a phone. Each failure shows its own toast; on success the
	 * item, folder and type go to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes the row current in the local playlist, hands that list to the service and starts
	 * playback of the index through an intent. startService keeps the service alive past
	 * unbinding, and a bind follows if none exists so the bar can follow the track.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so nothing is played before refreshTrackList has set
		// one; without an item or a service only the local index changes.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Force the title view to be looked up again
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, which callers avoid by passing only those constants.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Registers a new, empty automatic playlist with the same name and current modes as the
	 * manager's current playlist, then asks the manager to fill it from the four resource arrays
	 * and save it to the json file. The refresh progress stays on until PLAYLIST_EXPANDED or an
	 * expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio377195_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio377195/playlist_835828_391844_377195";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio377195_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377195_track_files);
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377195_track_titles);
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377195_track_descriptions);
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377195_track_types);
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio377195_playlist.json");
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		showRefreshAction();
	}

   /**
    * Creates the adapter on the first call, with this activity as row click and context menu
    * handler, and afterwards only swaps its playlist; then the saved scroll position is restored.
    */
   private void refreshTrackList() {
		if (recyclerView == null) {
			return;
	}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio377195));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
				restoreListScroll();
		// A pending autoplay request is served with the same rule as onServiceConnected: the track
		// starts only if the service is stopped, or paused on another list.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; the scroll state uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev391844.app835828.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. A missing key already yields OFF, so the playlist and service
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		// Same rule for shuffle: a missing key gives SEQUENTIAL and an unknown stored name throws.
		return settings != null
			? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row saved by saveListState, row 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
        	if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
        	}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current track. Nothing is written before the layout manager exists.
	 */
	private void saveListState() {
		// Scroll position
		if (layoutManager != null) {
			int index = 0;
			while (true) {
				int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
				index = itemPosition != -1 ? itemPosition : 0;
				break;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service and a local playlist that isSamePlaylist reports as the
	 * service's one; most player controls and all AudioServiceReceiver work depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no separate grant is needed to write system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE (for example a
	 * Wi-Fi-only tablet) hides the ringtone entry.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Shows the refresh progress, or remembers to do so once the menu item exists
	private void showRefreshAction() {
		progressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Clearing progressWhenReady stops a later onCreateOptionsMenu from reopening the progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Redraws the whole player bar. The seek bar is looked up every time because onStop drops the
	 * reference; when the service is absent or plays another list, everything is reset to 0:00 and
	 * the no_track title and the rows are redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it is the
					// placeholder, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int totalTime = audioService.getDuration();
					timeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTimeText(timeText);
					if (audioService.isPlaying()) {
						// Starts the once-per-second progressUpdater chain only while the service
						// is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is attached again on each redraw; a user drag seeks only while this
				// list is playing, but the elapsed time always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist must be registered as the manager's current playlist before the SAVE intent
	 * starts, since the save request itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.action.SAVE", null,
			this, Audio377195_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio377195_playlist.json");
		Audio377195_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the elapsed-time view has been looked up, because that view is what the
	 * blinker hides.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Any row can be played; the row the service is on can also be resumed or paused, and
		// stopped.
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
			if (audioService.isPaused()) {
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
			} else {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// A remote file can be downloaded into the cache (and played when it is there), its
		// download cancelled, or its cached file deleted, by its cache state. Any track but a live
		// stream can start again from 0.
		if (item != null && item.isCacheable()) {
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
			if (cacheItem.downloaded) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		if (item != null && !item.type.isLiveStream()) {
			menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
		}
		// The ringtone entry needs a phone as well as the flag, because setAsRingtone refuses
		// ringtones without telephony.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio377195_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
	}

	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected boolean isDetailActivity() {
        return false;
	}

	@Override
	protected boolean isParentReachable() {
		return mivorioHelper.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	    // Code 50 is the write-settings screen opened by requestWriteSettings. If the grant now
	    // holds and a request waits, it moves on to the storage permission step; otherwise the
	    // request is dropped.
	    if (requestCode == 50) {
	    	if (canWriteSettings()) {
	    		if (permissionRequestCode != -1 && pendingItemIndex != -1) {
	    			saveTrackWithPermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
	    		permissionRequestCode = -1;
                pendingItemIndex = -1;
			}
    	}
    	super.onActivityResult(requestCode, resultCode, resultData);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF, each with a toast.
        switch (v.getId()) {
        	case R.id.indicator_shuffle:
        		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
        			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
        		break;
        	case R.id.indicator_repeat:
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		switch (repeatMode) {
          			case OFF:
        				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        				break;
          			case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        				break;
          			case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        				break;
        		}
        		break;

          	case R.id.play:
        		// Play hands the current list to the service and starts its current index, or
        		// index 0 without a playlist; player type 0 is sent with it.
        		if (audioService != null) {
					audioService.setPlaylist(playlist);
        			audioService.startPosition = 0;
        				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        				playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        				playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
            	break;
          	case R.id.pause:
            	if (audioService != null) {
            		Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
            		startService(pauseIntent);
            	}
            	break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
            case R.id.prev:
        		// When the service plays this list, previous and next go to the service; otherwise
        		// only the local current index moves and the rows are redrawn so the highlight
        		// follows.
        		if (isPlayingCurrentPlaylist()) {
                	Intent previousIntent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                break;
            case R.id.next:
        		if (isPlayingCurrentPlaylist()) {
                	Intent nextIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                break;
        }
    }

	/**
	 * A menu item id of -1 is not a row action and goes to the superclass. Otherwise the item id
	 * is the row index placed there by onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent intent = null;
		switch (menuItem.getGroupId()) {
			case 1:
				// Ringtone, notification and alarm follow one rule: with write-settings access the
				// storage step starts at once, otherwise the user is first sent to the system
				// screen.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						saveTrackWithPermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveTrackWithPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveTrackWithPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			// Shares the row's formatted text as plain text, falling back to the app name if it
			// comes out empty.
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String msg = formatNowPlaying(item);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, ThemeUtils.getAppName(this, appImageResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the row's item and shows the progress dialog 3, whose onPrepareDialog starts
			// the actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download the track and play it once downloaded
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable()) {
						if (!item.type.isLiveStream()) {
							// Each PendingIntent here gets its own request code from
							// RequestCodes.next(), so intents differing only in extras are not
							// merged into one existing PendingIntent.
							int requestCode = RequestCodes.next();
							Playlist itemPlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.mivorio.dev391844.app835828.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
							if (itemPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX", Audio377195_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TITLE", title);
							}
							Intent loadIntent = Audio377195_PlaylistManager.createLoadIntent(this, "Audio377195_playlist.json");
                            // The play intent also carries a pending intent that loads the saved
                            // playlist file through the playlist manager.
                            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with autoplay and the play intent starts the service
								// itself.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, pIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT", pIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				// Download an item without playing it
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable()) {
						if (!item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(item.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			// Play and resume both restart through playTrack with the row index.
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 13:
				// Cancel a pending download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 18:
				// Reset the saved progress of an item
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete an item's download
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					// A bound cache service deletes directly; otherwise a DELETE intent starts the
					// service.
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			// Pause and stop act only when the row is the current track of the list the service
			// plays; other rows are ignored.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio377195_activity_title);

		// The controls stub is inflated before the buttons are looked up, since they live in the
		// music_controls layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view is used without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appImageResId == -1) {
			appImageResId = ThemeUtils.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		// A restored pendingItem means a lookup was under way, so it counts as restoring the info
		// dialog just like a shown one.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// autoPlayTrack is read on every creation, so a recreated activity repeats the launch
			// request while its intent keeps the extra.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// While the manager is already loading or expanding, no new request is sent and the answer
		// arrives by broadcast; the refresh progress is shown only for an expansion.
		if (!Audio377195_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio377195_track_types,
				R.array.Audio377195_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While the track info dialog is shown or being restored, age 0 is passed instead
				// of one day.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A list that needs no expanding is built directly from the four resource arrays
				// with the saved modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio377195/playlist_835828_391844_377195";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio377195_track_files,
					R.array.Audio377195_track_titles, R.array.Audio377195_track_descriptions,
					R.array.Audio377195_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio377195_track_types,
					R.array.Audio377195_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio377195_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// So we can use volume/media keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	lastRotationValue = display.getRotation();
        }
		// -1 makes the first colouring use the toolbar theme; onToolbarSwatchReady may recolour
		// later.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog = null;
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface unused, int buttonType) {
						showingTrackInfo = false;
					}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case 3:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress cancels the task and drops the dialog, so the result of a
			// cancelled lookup is never awaited.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (activeInfoTask != null) {
						activeInfoTask.cancel(true);
						activeInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (activeInfoTask != null) {
			activeInfoTask.cancel(true);
			activeInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is expanded again.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.share:
			    String title = "";
				// A prepared service supplies its now-playing text and shareable uri, even when it
				// plays another list; otherwise the current row of this playlist is formatted.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					boolean hasTitle = trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track));
					if (hasTitle) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					boolean hasSite = currentItem != null && currentItem.hasShareableUri();
					if (hasSite) {
						if (title.length() > 0) {
					        title += " ";
						}
						title += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = formatNowPlaying(playlist.getCurrentItem());
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to, ThemeUtils.getAppName(this, appImageResId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row and player state each time the screen goes to the background.
		saveListState();
		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headerView != null) {
		        			headerView.setVisibility(View.VISIBLE);
		        		}
						if (lineView != null) {
		        			lineView.setVisibility(View.VISIBLE);
		        		}
						if (textView != null) {
							textView.setText(trackInfoArtist);
		        			textView.setVisibility(View.VISIBLE);
		        		}
					} else {
						if (headerView != null) {
		        			headerView.setVisibility(View.GONE);
		        		}
						if (lineView != null) {
		        			lineView.setVisibility(View.GONE);
		        		}
						if (textView != null) {
		        			textView.setVisibility(View.GONE);
		        		}
					}

					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headerView != null) {
		        			headerView.setVisibility(View.VISIBLE);
		        		}
						if (lineView != null) {
		        			lineView.setVisibility(View.VISIBLE);
		        		}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
		        			textView.setVisibility(View.VISIBLE);
		        		}
					} else {
						if (headerView != null) {
		        			headerView.setVisibility(View.GONE);
		        		}
						if (lineView != null) {
		        			lineView.setVisibility(View.GONE);
		        		}
						if (textView != null) {
		        			textView.setVisibility(View.GONE);
		        		}
					}

					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headerView != null) {
		        			headerView.setVisibility(View.VISIBLE);
		        		}
						if (lineView != null) {
		        			lineView.setVisibility(View.VISIBLE);
		        		}
						if (textView != null) {
							textView.setText(trackInfoYear);
		        			textView.setVisibility(View.VISIBLE);
		        		}
					} else {
						if (headerView != null) {
		        			headerView.setVisibility(View.GONE);
		        		}
						if (lineView != null) {
		        			lineView.setVisibility(View.GONE);
		        		}
						if (textView != null) {
		        			textView.setVisibility(View.GONE);
		        		}
					}

					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headerView != null) {
		        			headerView.setVisibility(View.VISIBLE);
		        		}
						if (lineView != null) {
		        			lineView.setVisibility(View.VISIBLE);
		        		}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
		        			textView.setVisibility(View.VISIBLE);
		        		}
					} else {
						if (headerView != null) {
		        			headerView.setVisibility(View.GONE);
		        		}
						if (lineView != null) {
		        			lineView.setVisibility(View.GONE);
		        		}
						if (textView != null) {
		        			textView.setVisibility(View.GONE);
		        		}
					}

					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headerView != null) {
		        			headerView.setVisibility(View.VISIBLE);
		        		}
						if (lineView != null) {
		        			lineView.setVisibility(View.VISIBLE);
		        		}
						if (textView != null) {
							textView.setText(trackInfoDescription);
		        			textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it happens after the dialog is laid out;
								// applied earlier it could not reach offsets below the visible
								// height.
								scrollView.post(new Runnable() {
		        					@Override
		        					public void run() {
		            					scrollView.scrollTo(0, trackInfoScrollY);
		        					}
		    					});
							}
		        		}
					} else {
						if (headerView != null) {
		        			headerView.setVisibility(View.GONE);
		        		}
						if (lineView != null) {
		        			lineView.setVisibility(View.GONE);
		        		}
						if (textView != null) {
		        			textView.setVisibility(View.GONE);
		        		}
					}

				}
				break;
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream with a new uri gets a metadata task; the uri held in
					// lastBadHtml goes straight to the dialog with an empty result.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							StreamMetadataTask infoTask = new StreamMetadataTask(new Audio377195LoadCallback(this, item));
							activeInfoTask = infoTask;
							infoTask.execute(new String[] { item.uri });
							return;
						}
						showTrackInfo(item, DownloadResult.empty());
						return;
					}
					pendingItem = item;
					TrackInfoCallback callback = new Audio377195InfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						activeInfoTask = infoTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets live under the playlist folder when one is set; folder
							// "audio" and uri "a.mp3" give "audio/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							activeInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio377195DefaultInfoTask(this, item));
							}
							return;
						}
					}
					RemoteInfoTask infoTask = new RemoteInfoTask(callback);
					activeInfoTask = infoTask;
					infoTask.execute(new String[] { item.uri });
					return;
				}
				// Without a pending item, such as after a failed restore, an error toast task is
				// posted instead.
				if (handler != null) {
            		handler.post(new Audio377195ErrorToastTask(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					item = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		int id = R.id.repeat_mode_off;
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus playlistStatus = Audio377195_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		IntentFilter audioServiceFilterIntent;
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The player is bound with a START intent and player type 0; BIND_AUTO_CREATE creates
			// the service if needed.
			Intent playIntent = new Intent("com.mivorio.dev391844.app835828.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			audioServiceFilterIntent =
				new IntentFilter("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.broadcast.ERROR");
    		audioServiceFilterIntent.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilterIntent);
			}
		}
		if (cacheReceiver == null) {
			audioServiceFilterIntent =
				new IntentFilter("com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
    		audioServiceFilterIntent.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, audioServiceFilterIntent);
		}
		if (setRingtoneReceiver == null) {
			audioServiceFilterIntent =
				new IntentFilter("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR");
    		audioServiceFilterIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, audioServiceFilterIntent);
			}
		}
		if (playlistManagerReceiver == null) {
			audioServiceFilterIntent =
				new IntentFilter("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioServiceFilterIntent.addAction("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.broadcast.ERROR");
    		audioServiceFilterIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, audioServiceFilterIntent);
			}
		}

		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio377195_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
    protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
		// A background of -1 means no swatch colour; the icon colours are still applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout overlay = findViewById(R.id.music_controls);
			if (overlay != null) {
				overlay.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev391844.app835828.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with the saved modes and sync it into the service; LOADED also saves it back and
	 * refreshes the bar, NOT_LOADED starts an expansion, and only ERROR_EXPANDING ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This test runs before the list is replaced, so it compares the service's list
				// with the previous local one.
				boolean updateService = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio377195_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved modes override whatever modes the loaded list carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Not saved yet, so expand it from the resources
				expandPlaylist();
			} else if ("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio377195_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev391844.app835828.Audio377195.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A failed download is reported; a loaded cache file is synced with the list; any other
			// change redraws the rows, whose cache state it changed.
			if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR".equals(action)) {
				showToast(intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE"));
			} else if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED".equals(action)) {
				syncCache();
			} else if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Follows the player's broadcasts, but only while the service plays this screen's list;
	 * broadcasts about any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.STATE");
				intent.getIntExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);

				// Preparing shows pause and a zeroed bar, Stopped resets the bar and clears a real
				// title, Playing redraws the bar (restarting the progress chain), and Paused
				// starts the blinking time.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
        			case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
			        adapter.notifyDataSetChanged();
			    }
				// The playing row's cache record follows the new state.
				syncCache();
			} else if ("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra defaults to 0 when missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev391844.app835828.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT");
				// An empty title shows the placeholder; while the service is stopped a real title
				// is blanked instead of shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev391844.app835828.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}

	}

	/**
	 * Background pass over the playlist that makes the cache service's records match the files on
	 * disk and, with a player, the current playback state. It returns whether any record changed;
	 * the loop checks isCancelled on every row.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio377195 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService player = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && cache != null) {
				boolean available = DeviceState.isStorageAvailable();
				boolean downloadAllowed = DeviceState.isDownloadAllowed();
				if (player != null) {
					boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
					// AudioItem.empty() stands in when another list is playing, so no row matches
					// it as the playing item.
					AudioItem playingItem = playingCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameTrack(playingItem);
							if (cache.isInCache(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.downloaded) {
									// A record marked cached loses that mark when storage is
									// unavailable or its file is missing.
									if (!(available && cachedFileExists(cache, cacheItem.fileName))) {
										cache.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (available && cachedFileExists(cache, cacheItem.fileName)) {
										cache.setFlag(uri, true);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are resubmitted only when a download may
								// run, and only for remote items that are not live streams.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cache.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
									(!playingCurrentPlaylist || !isPlayingItem)) {
									cache.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing row records STREAMING or PLAYING while playing and
							// PAUSED while paused; any other state leaves the record as it is.
							if (playingCurrentPlaylist && isPlayingItem) {
								CacheItem.CacheState updateState;
								if (player.isPlaying()) {
									updateState = player.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!player.isPaused()) {
										continue;
									}
									updateState = CacheItem.CacheState.PAUSED;
								}
								cache.setStatus(uri, updateState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the flag and file checks run, with the same rules as
					// above.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cache.isInCache(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.downloaded) {
									if (available && cachedFileExists(cache, cacheItem.fileName)) {
										continue;
									}
									cache.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (available && cachedFileExists(cache, cacheItem.fileName)) {
										cache.setFlag(uri, true);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		/**
		 * An empty or null file name counts as missing without touching the disk.
		 */
		private boolean cachedFileExists(AudioCacheService cache, String filename) {
			return filename != null && filename.length() > 0 && new File(cache.getFilePath(filename)).exists();
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
		        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			}
		}
	}
}
