/*
 * An Android activity that lists a fixed set of audio tracks in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist either comes straight from
 * resource arrays or, when Playlist.isExpandable says so, is loaded, expanded and saved by
 * Audio442518_PlaylistManager, a started service that hands the result back through a static slot
 * plus a local broadcast. Four local broadcast receivers, registered in onStart and removed in
 * onStop, turn service, cache and playlist events into UI updates. A context menu per row starts
 * track-info lookups, cache actions, sharing and setting ringtone, notification or alarm sounds,
 * with permission requests in between. Shuffle and repeat modes live in shared preferences, and
 * CacheSyncTask brings each row's cache state in line with the files on disk and the player's
 * state.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu source for PlaylistAdapter, which it passes as this three times when the adapter is
 * built.
 */
public class Audio442518 extends MivorioActivity
                          implements View.OnClickListener,
                                     PlaylistAdapter.ItemClickListener,
                                     PlaylistAdapter.ContextMenuCreator {
    /**
     * Builds the toolbar menu: the share entry is pinned to the bar with its own icon when
     * shareInMenu holds and removed otherwise; the refresh entry is kept only when the playlist
     * can be refreshed, and is then held in refreshMenuItem so enableRefresh and disableRefresh
     * can expand and collapse its action view.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh may have started before the menu existed (enableRefresh then only sets
        // startProgressWhenReady), so the progress view is expanded here once the menu item is
        // finally available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                enableRefresh();
            }
        } else {
            // With no refresh entry, refreshMenuItem stays null so enableRefresh and
            // disableRefresh only change the startProgressWhenReady flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Handle options menu items
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
            {
                // Always a toast here; this entry does not move the list to any row.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The three repeat entries act only when a playlist exists, since without one there is
            // nothing for the repeat mode to apply to on this side.
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the expand starts, so refreshPlaylistView
                // can put the list back at the same row through restoreListScroll once the
                // expanded playlist arrives.
                saveListState();
                // Starts the expand in the playlist manager service and shows the refresh
                // progress; the new list comes back through BROADCAST_PLAYLIST_EXPANDED.
                loadExpandedPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share text is chosen in three steps: the service's now-playing title and shareable
            // uri when the service is prepared, else a description of the playlist's current row,
            // else the app name. For example, a prepared service showing "Song A" whose item has a
            // shareable uri gives listening_to formatted with "Song A", then one space, then the
            // uri.
            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track placeholder is treated as no title, so the
                    // placeholder is never shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {
                        // The space is only added when a title went first, so a uri with no title
                        // is shared on its own.
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }

                // Last fallback, so the share intent never carries an empty text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
            {
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    // The stop request goes to the service as a started-service intent using the
                    // action name the service itself reports, rather than as a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu is about to show, so the checked shuffle and repeat entries always
     * reflect the modes read at that moment from preferences or their fallbacks.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                // Any shuffle mode other than SEQUENTIAL marks the shuffle_mode_on entry.
                mi = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    // The default label sits on OFF, so a repeat mode not listed here falls
                    // through to the repeat_mode_off entry.
                    default:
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

                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up the controls, list and theme, restores the track-info and refresh state from the
     * bundle, then gets a playlist: from the playlist manager when the list is expandable, or
     * built directly from resource arrays when it is not. A manager already busy loading or
     * expanding is left to finish and report back by broadcast.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442518_activity_title);

        // We need to inflate our music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The music controls live in a ViewStub so they are inflated into the layout here; -1 is
        // View.NO_ID, which keeps the inflated layout's own root id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // If not inflated right, don't show it
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the buttons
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

        recyclerView = findViewById(R.id.recycler);
        // Size is determined by whole shebang, so can optimize
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks accentColor as unset; it is filled from ThemeUtils.getAppNameResId, and the
        // share fallback later passes it to ThemeUtils.getAppName.
        if (accentColor == -1) {
            accentColor = ThemeUtils.getAppNameResId(this);
        }

        boolean showAllStations = false;
        // The keys read here are the ones onSaveInstanceState writes, so the two methods must be
        // changed together.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // pendingItem is restored before the framework rebuilds managed dialogs in
            // onRestoreInstanceState, so a restored progress dialog finds the item when
            // onPrepareDialog runs again and restarts its metadata fetch.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress forces showAllStations, which below turns the
            // saved-playlist max age to zero.
            if (pendingItem != null) {
                showAllStations = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back on screen at once; statusText is also what later checks
            // compare with the no_track text.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track; a value of 0 or more is played
            // once the playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; onServiceConnected and refreshPlaylistView only act on it when
        // something sets it to true.
        startFromBeginning = false;

        // Only when the playlist manager is idle may this activity start its own load or build the
        // list itself; otherwise the manager's pending broadcast delivers the list.
        if (!Audio442518_PlaylistManager.isLoadingOrExpanding(this)) {
            // We can load existing
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio442518_track_types,
                    R.array.Audio442518_track_files);

            if (playlistExpandable) {
                // You CAN refresh
                needRefreshAction = true;
                // Load existing either forced refresh or expire 1 day
                long maxAgeMilliseconds = !showingTrackInfo && !showAllStations ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Set defaults but not worry about saving them
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio442518/playlist_835828_391844_442518";
                builder = builder.fromResources(
                        this,
                        R.array.Audio442518_track_files,
                        R.array.Audio442518_track_titles,
                        R.array.Audio442518_track_descriptions,
                        R.array.Audio442518_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The expandable flag is only recomputed on a fresh start; after a restore it came
            // from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442518_track_types, R.array.Audio442518_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expand shows the refresh progress, immediately or once the menu is
            // created.
            if (Audio442518_PlaylistManager.isExpanding(this)) {
                // Set up a progress bar
                enableRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The current screen rotation is recorded in displayRotation.
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its colour from the toolbar theme rather than from a
        // palette swatch.
        applyThemeColors(-1);
    }

    /**
     * Publishes the current playlist through the manager's static slot and then starts the SAVE
     * action; the slot must be filled before the service starts so the service has the list to
     * write.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio442518_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio442518_playlist.json");
        Audio442518_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMilliseconds;
     * the outcome arrives as BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio442518_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio442518_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty named playlist carrying the current modes and owner class,
     * then asks it to expand the track resource arrays into it and save the result to the playlist
     * file. The expanded list comes back through BROADCAST_PLAYLIST_EXPANDED, and the refresh
     * progress is shown meanwhile.
     */
    private void loadExpandedPlaylist() {
        // The application context is used for this intent, so the explicit component does not
        // depend on this activity instance.
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(),
                Audio442518_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio442518/playlist_835828_391844_442518";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio442518_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio442518_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio442518_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio442518_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio442518_track_types);

        intent.putExtra(EXTRA_FILENAME, "Audio442518_playlist.json");
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        enableRefresh();
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; with no menu item yet it
     * leaves startProgressWhenReady set so onCreateOptionsMenu does it later.
     */
    private void enableRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if present and always clears the deferred flag, so a later menu
     * creation does not show progress again.
     */
    private void disableRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the view built in
     * onCreateDialog from the trackInfo fields; for the progress dialog it starts the metadata
     * fetch for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Only fills the view while the info dialog is meant to be visible and its view
                // has been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                View textHeading;
                View divider;
                TextView textLine;

                textLine = trackInfoView.findViewById(R.id.title_text);
                if (textLine != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    textLine.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional field below has a heading, a divider and a text line; all three
                // show when the field has text and all three are hidden when it is null or empty,
                // so no empty section is left behind.
                textHeading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textLine = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textLine != null) {
                        textLine.setText(trackInfoArtist);
                        textLine.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textLine = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textLine != null) {
                        textLine.setText(trackInfoAlbum);
                        textLine.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textLine = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textLine != null) {
                        textLine.setText(trackInfoYear);
                        textLine.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textLine = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textLine != null) {
                        textLine.setText(trackInfoShoutcast);
                        textLine.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textLine = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textLine != null) {
                        textLine.setText(trackInfoDescription);
                        textLine.setVisibility(View.VISIBLE);

                        // The description is the last section and sits inside a scroll view, so
                        // the saved scroll offset is applied here.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted rather than run at once, because scrolling before the new
                            // text has been laid out would be limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Each time the progress dialog is prepared, the metadata fetch starts. Streams go to
            // StreamMetadataTask, assets to AssetInfoTask, and everything else to RemoteInfoTask.
            // Every path ends in showTrackInfo, Audio442518InfoCallback or Audio442518DefaultInfoTask, and each of
            // those removes this dialog. pendingItem stays set while a fetch runs, so
            // onSaveInstanceState can store it.
            case DIALOG_GETTING_TRACK_INFO_ID: {
                // The fetch works on a local copy of pendingItem; a null item (for example a
                // dialog rebuilt with no saved item) only posts an error toast task.
                AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio442518ErrorToastTask(this));
                    }
                    break;
                }
                if (item.type.isLiveStream()) {
                    // A stream url equal to lastBadHtml skips the network fetch and opens the
                    // dialog with an empty result straight away.
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        // The load callback gets both the activity and the item, so the result can
                        // be matched to the row that asked for it.
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio442518LoadCallback(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // Make sure we keep the pending item
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio442518InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Assets are opened relative to the playlist folder when one is set:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or
                            // empty folder opens "a.mp3" as given.
                            String trackfolder = playlist != null ? playlist.folder : null;
                            if (trackfolder != null && !"".equals(trackfolder)) {
                                uri = trackfolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio442518DefaultInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds each managed dialog once; the info dialog's view is stored in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and a cancel clear showingTrackInfo, so a
                                // later recreation does not reopen a dialog the user closed.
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
            }

            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch, forgets the item
                        // and removes the dialog, so the next showDialog builds and prepares a
                        // fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Called with the fetched metadata for item. The task and item are cleared at once on the
     * calling thread; the dialog work is posted to the handler so it runs on the thread the
     * handler was created on.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Try to get rid of the progress bar
                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                String shoutcastInfo;

                // DownloadResult.empty() is compared by reference, so only that exact instance or
                // null counts as "no metadata".
                if (result != null && result != DownloadResult.empty()) {
                    String newline = System.getProperty("line.separator");

                    // With metadata the title is the item title, a blank line, then the fetched
                    // title: "Radio One" with fetched "Song X" becomes "Radio One", two platform
                    // line separators, "Song X". An empty fetched title leaves just "Radio One".
                    trackInfoTitle = (result.getTitle().length() <= 0 ? item.title : (item.title + newline + newline + result.getTitle()));

                    // A status of 0 reads as offline and any other value as online. The five
                    // lines are joined with the platform line separator.
                    shoutcastInfo = ((result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, result.bitrate));
                } else {
                    trackInfoTitle = item.title;

                    shoutcastInfo = "";
                }

                trackInfoShoutcast = shoutcastInfo;

                // Artist, album and year are always cleared here, so onPrepareDialog hides those
                // three sections for every dialog shown through this path.
                trackInfoArtist = "";

                trackInfoAlbum = "";

                trackInfoYear = "";

                trackInfoDescription = item.description;

                // The old dialog is removed before showDialog, so onCreateDialog inflates a fresh
                // view and the description opens at scroll offset 0.
                prepareTrackInfoDialog();

                // Set before showDialog because onPrepareDialog skips filling the view while this
                // flag is false.
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO_ID);

                hasNewBadHtml(item.uri);
            }
        });
    }

    /**
     * The info lookup is over: no task runs and no item waits for it.
     */
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO_ID);
        trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null uri different from lastBadHtml: with lastBadHtml null, "x" gives
     * true; a null uri gives false whatever lastBadHtml holds.
     */
    private boolean hasNewBadHtml(String htmlUri) {
        return htmlUri != null && !htmlUri.equals(lastBadHtml);
    }

    /**
     * Binds the playback and cache services and registers the four local receivers, each guarded
     * by its own flag or null field so a second onStart without onStop does not bind or register
     * twice; the UI is then refreshed from whatever service state is already known.
     */
    @Override public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding marks a bind that has been requested but not yet connected, so a second
        // request is not issued in that window.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            // The playback service is started with player type 0, the same value the play button
            // and row plays send.
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Each receiver listens only on LocalBroadcastManager, so it hears this app's
            // in-process broadcasts with exactly these action strings and nothing from other apps.
            IntentFilter filters = new IntentFilter(BROADCAST_STATE_CHANGED);
            filters.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filters.addAction(BROADCAST_POSITION_CHANGED);
            filters.addAction(BROADCAST_TRACK_CHANGED);
            filters.addAction(BROADCAST_ERROR);
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filters);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filters = new IntentFilter(ACTION_RINGTONE_SET);
            filters.addAction(ACTION_RINGTONE_ERROR);
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filters);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filters = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filters.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filters.addAction(BROADCAST_PLAYLIST_SAVED);
            filters.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filters.addAction(BROADCAST_PLAYLIST_ERROR);
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filters);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filters = new IntentFilter(BROADCAST_CACHE_STATUS_CHANGE);
            filters.addAction(BROADCAST_CACHE_DOWNLOADED);
            filters.addAction(BROADCAST_CACHE_DELETED);
            filters.addAction(BROADCAST_CACHE_LOADED);
            filters.addAction(BROADCAST_CACHE_ERROR);
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filters);
        }

        // Runs before the service connection completes, so a first call usually shows the stopped
        // state until onServiceConnected refreshes it again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * undoes everything onStart set up: cancels the cache sync, unbinds both services and
     * unregisters every receiver.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio442518_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            // Both binding flags are reset so the next onStart binds afresh.
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached view references are dropped; setTitleText and refreshPlaybackUi look the views up
        // again when next needed.
        titleView = null;
        seekBar = null;

        // Collapses refresh progress; an expand still running reports again through its broadcast
        // after the next onStart.
        disableRefresh();
    }

    @Override public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row and current track in preferences even if the
        // process is later killed.
        saveListState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it back to true when the pause
        // is part of a configuration change.
        retainingInstance = false;
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Coming back from stopped, an expandable list is refreshed from the manager's last recorded
     * status: an expanded list is expanded again, a saved one is reloaded if under a day old, and
     * any other status changes nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio442518_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Loads the ad into the same container onCreate used, once the base class signals a delayed
     * load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad);
    }

    /**
     * Writes the keys onCreate reads back; pendingItem is only stored while a lookup is running,
     * and the scroll offset only when the info dialog is showing and its view exists.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The live scroll position is copied into trackInfoScrollY as well, so
                // onPrepareDialog in this instance uses the same offset.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442518_activity_title);
    }

    /**
     * One checker shared by every instance of this activity; it is asked whether the parent screen
     * is reachable under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the base class with palette colours; -1 for swatch keeps the current toolbar
     * colour, and the accent swatch, which may also be -1, goes to applyThemeColors.
     */
    @Override protected void onToolbarSwatchReady(int swatch, int accentSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentSwatch);
    }

    /**
     * Back from the system write-settings screen: if permission is now granted and a request is
     * pending, the sound request resumes with the saved type and row; if not, the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSaveAndSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        // The base class always sees the result as well, after the write-settings case has been
        // handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles cache service broadcasts: errors may show a toast, a finished cache load triggers a
     * full sync, and the other registered actions (status change, downloaded, deleted) just redraw
     * the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_CACHE_ERROR.equals(action)) {
                // A failed download names its reason; other errors carry none and show nothing.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0) {
                    Toast.makeText(Audio442518.this, message, Toast.LENGTH_LONG).show();
                }
            } else if (BROADCAST_CACHE_LOADED.equals(action)) {
                // The cache file has loaded, so the rows' states can be brought in line with it.
                syncCache();
            } else if (recyclerView != null) {
                // A track's cache state changed: its row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the cache sync afresh, cancelling one still running.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A new task is created for every sync because an AsyncTask instance can execute only
        // once.
        cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, since onPreExecute copies the playlist and both
        // services from it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Handles playback service broadcasts; every one is ignored unless the service currently holds
     * a list that isSamePlaylist this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped: {
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset to zero.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stop clears the title unless it already reads no_track, leaving the
                        // placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        // A refresh on Playing also sets the seek bar maximum and starts the
                        // one-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // While paused the current-time text blinks; Playing, Stopped and
                        // Preparing all stop the blink through resetBlink.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows and resyncs cache state, so each row's
                // playing, paused or streaming mark follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The playing item's cache state follows the player.
                syncCache();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The position extra drives both the seek bar and the current-time text; a
                    // missing extra reads as 0.
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows the no_track placeholder; a non-empty text while the service is
                // stopped and the title already holds something else blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Show silence
                        text = "";
                    }
                }
                setTitleText(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                syncCache();
            } else if (BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // Builds the share text for a track: title, extra details and link.
    private String describeItem(AudioItem item) {
        // For a null item or an item without title the text is just the uri, or empty when there
        // is no uri; the result is always wrapped in the listening_to string.
        String originalTitle = (item != null) ? item.title : null;
        String result = "";
        if (originalTitle != null && originalTitle.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details are added in album, artist, year order with ", " between those present:
            // title "Song", album "LP", no artist, year "1999" gives "Song (LP, 1999)"; with only
            // an artist it gives "Song (Artist)".
            if (hasAlbum || hasArtist || hasYear) {
                String appendedInfo = originalTitle + " (";
                if (hasAlbum) {
                    appendedInfo += album;
                    if (hasArtist) {
                        appendedInfo += ", " + artist;
                    }
                    if (hasYear) {
                        appendedInfo += ", " + year;
                    }
                } else if (hasArtist) {
                    appendedInfo += artist;
                    if (hasYear) {
                        appendedInfo += ", " + year;
                    }
                } else if (hasYear) {
                    appendedInfo += year;
                }
                appendedInfo += ")";
                originalTitle = appendedInfo;
            }

            // A shareable uri is appended after one space, giving for example "Song (LP, 1999)"
            // then a space and the uri.
            if (item.hasShareableUri()) {
                result = originalTitle + (originalTitle.length() > 0 ? " " : "") + item.uri;
            } else {
                result = originalTitle;
            }
        } else {
            String url = (item != null) ? item.uri : null;
            if (url != null && url.length() > 0) {
                result = item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Stops a running metadata fetch and drops the service reference before the base class tears
     * down, so a late callback finds no pending item.
     */
    @Override public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles playlist manager broadcasts: a loaded or expanded list replaces the current one
     * while keeping the current modes, a list that could not be loaded starts an expand, and an
     * expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it says whether the service was on the
                // previous list or had none, and decides below whether the service is switched to
                // the new one.
                boolean matchesServiceSnapshot = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap so the incoming list takes the current
                // shuffle and repeat modes rather than whatever was stored in it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio442518_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved straight back through the manager with its
                    // current modes.
                    savePlaylist();

                    if (matchesServiceSnapshot) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // After a reload while the service is paused on this list, the current-time
                    // blink is restarted because refreshPlaybackUi does not start it.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // If we're playing and the service is paused then start the
                        // blinker again.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays by the
                // manager.
                loadExpandedPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean matchesServiceSnapshot = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio442518_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchesServiceSnapshot) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is collapsed after every expand broadcast, even one that delivered no
                // playlist.
                disableRefresh();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        default:
                            break;
                        case ERROR_EXPANDING: {
                            disableRefresh();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Three cases: a service with no list simply gets the new one; a service list that is the
        // activity's own playlist object keeps its index but has its player state copied; any
        // other service list is first matched by content, and its current item's index is carried
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service list that is not isSamePlaylist newPlaylist belongs to other
                        // content, so the service is left exactly as it is.
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service
                    // reports as current; otherwise the item is looked up in the new list, first
                    // by item, then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold (such as -1 when nothing matched) leaves
                    // the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so saveListState later
                // stores that state under PREF_PLAYER_STATE.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the accent colour, shuffle mode tints the existing
     * icon with the theme colour, and any other mode falls back to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = themeAccentColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off shows the repeat icon in the accent colour, one-track the repeat-one icon and all-tracks
     * the repeat icon, both in the theme colour; other values fall back to the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = themeAccentColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Resolves the theme colour and its accent, then tints the play, pause, previous and next
     * buttons and the title and time texts with the theme colour, and the shuffle and repeat
     * indicators with the accent.
     */
    private void applyThemeColors(int swatchColor) {
        // -1 means no palette colour: the primary colour of the toolbar theme is used, and if that
        // theme does not resolve (id 0) themeColor keeps its previous value.
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
            }
        } else {
            themeColor = swatchColor;
        }

        // The accent defaults to the theme colour and is replaced by the toolbar theme's secondary
        // colour only when that theme resolves.
        themeAccentColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId), themeColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            ((ImageView) button).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            ((ImageView) button).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv_t = findViewById(R.id.track_title);
        if (tv_t != null) {
            (tv_t).setTextColor(themeColor);
        }
        TextView tv = findViewById(R.id.time_current);
        if (tv != null) {
            (tv).setTextColor(themeColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            ((ImageView) button).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            ((ImageView) button).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            ((ImageView)button).setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            ((ImageView)button).setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            (tv).setTextColor(themeColor);
        }
    }

    /**
     * statusText is recorded even when the title view is missing, because onSaveInstanceState
     * saves it and several checks compare it with the no_track text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The time views are looked up once and cached; a missing view makes the update a no-op.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * From Android 6.0 (API 23) changing system sounds needs the separate write-settings grant;
     * older versions need no such grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm =  (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as a device without a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending type and row, then either asks for storage permission or, when it is
     * already granted, sets the sound at once. The permission request code is the type itself (1
     * ringtone, 2 notification, 3 alarm), which onRequestPermissionsResult maps back to a sound
     * kind.
     */
    private void requestSaveAndSetSound(int type, int whichTrack) {
        pendingRequestCode = type;
        pendingTrackIndex = whichTrack;

        // First check if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first confirms a dialog;
            // declining or cancelling it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingRequestCode, which still holds the type stored at
                                // the start of this call.
                                ActivityCompat.requestPermissions(Audio442518.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request type to its RingtoneManager type; an unknown type sets nothing but
            // still clears the pending request.
            switch (type) {
                case SET_RINGTONE_REQUEST:
                    setSoundFromItem(whichTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST:
                    setSoundFromItem(whichTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    setSoundFromItem(whichTrack, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel, so it tells them apart by the which argument
     * (BUTTON_POSITIVE for OK).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns the display name used in the error toasts; only the three RingtoneManager types are
     * accepted and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the row index is valid, the
     * item is not a live stream, and a ringtone is only set on a device with telephony. Only when
     * all pass is SetRingtoneService started with the item, the playlist folder and the sound
     * type.
     */
    private void setSoundFromItem(int which, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(EXTRA_AUDIO_ITEM, item);
                intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                startService(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            // Click on nothing!
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service and starts it at the current row, or at row 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this list, previous and next are sent to it; otherwise only
            // the highlighted row moves locally and nothing plays.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between sequential and shuffle, with a toast naming the new
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for a row no longer in the adapter,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        String s = "Audio";
        return s.toLowerCase() + "_event";
    }

    /**
     * Builds the row's context menu. Each entry's group id names the action and its item id is the
     * row position, which onContextItemSelected reads back; an invalid position leaves the menu
     * empty.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Add the track info item
            menu.add(TRACK_INFO_REQUEST, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Any row can be played; the row the service is on can also be resumed or paused, and
        // stopped.
        menu.add(PLAY_MP3_REQUEST, position, 0, R.string.audio_context_menu_play);
        // Resume or pause and stop are offered only for the row the service is on, while the
        // service holds this list and is not stopped.
        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
            if (audioService.isPaused()) {
                menu.add(PLAY_RADIO_MODE_REQUEST, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
        }

        // A remote file can be downloaded into the cache (and played when it is there), its
        // download cancelled, or its cached file deleted, by its cache state.
        if (item != null && item.isCacheable()) {
            // With no cache service bound the choice rests on CacheItem.empty(), so the download
            // entries depend on that object's fields.
            CacheItem cached = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            if (cached.downloaded) {
                menu.add(MENU_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete);
            } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_DEQUEUE, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(MENU_CACHE_PLAY_REQUEST, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_CACHE_TO_SD, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Only non-stream items have a stored position that can be reset.
        if (item != null && !item.type.isLiveStream()) {
            menu.add(MENU_CANCEL, position, 0, R.string.audio_context_menu_reset_position);
        }

        // The ringtone entry also needs a device with telephony, matching the check in
        // setSoundFromItem.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(SET_RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(SET_NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(SET_ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_REQUEST, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu and uses the item id as the row
     * index; an item id of -1 and unknown groups go to the base class, and every handled group
     * returns true.
     */
    @Override public boolean  onContextItemSelected(MenuItem aItem) {
        int itemID = aItem.getItemId();
        Intent intent;
        if (itemID == -1) {
            return super.onContextItemSelected(aItem);
        }

        String msg = null;
        switch (aItem.getGroupId()) {
            case SET_RINGTONE_REQUEST: {
                // Each sound type first needs the write-settings grant, sought through the system
                // settings screen, and then storage permission in requestSaveAndSetSound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAndSetSound(SET_RINGTONE_REQUEST, itemID);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, itemID);
                    }
                }
                break;
            }
            case SET_NOTIFICATION_REQUEST: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAndSetSound(SET_NOTIFICATION_REQUEST, itemID);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, itemID);
                    }
                }
                break;
            }
            case SET_ALARM_REQUEST: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAndSetSound(SET_ALARM_REQUEST, itemID);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST, itemID);
                    }
                }
                break;
            }
            case SHARE_REQUEST: {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemID);
                        if (item != null) {
                            msg = describeItem(item);
                            // Falls back to the app name when the description comes back empty, as
                            // the toolbar share does.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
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
            }
            case TRACK_INFO_REQUEST: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemID);
                    if (item != null) {
                        // The item is stored before showDialog so onPrepareDialog can start the
                        // fetch for it.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            }
            // Play and resume both replay the row through playTrack.
            case PLAY_MP3_REQUEST:
            case PLAY_RADIO_MODE_REQUEST: {
                playTrack(itemID);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_PAUSE: {
                boolean issuePauseRequest = false;

                if (audioService != null && playlist != null) {
                    boolean matchesServiceSnapshot = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause, stop and reset act only on the service's current row of this same
                    // list, so a stale menu cannot pause a different track.
                    if (matchesServiceSnapshot && playlist.isCurrentIndex(itemID)) {
                        issuePauseRequest = true;
                    }
                }

                if (issuePauseRequest) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_STOP: {
                boolean issueStopRequest = false;

                if (audioService != null && playlist != null) {
                    boolean matchesServiceSnapshot = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchesServiceSnapshot && playlist.isCurrentIndex(itemID)) {
                        issueStopRequest = true;
                    }
                }

                if (issueStopRequest) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_CANCEL: {
                boolean cancelRequest = false;

                if (audioService != null && playlist != null) {
                    boolean matchesServiceSnapshot = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchesServiceSnapshot && playlist.isCurrentIndex(itemID)) {
                        // Resetting the playing row seeks the player to 0 and clears the stored
                        // progress; a row that is not playing only has its stored progress
                        // cleared, and only while the cache service is bound.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemID), 0);
                        }
                        cancelRequest = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemID), 0);
                        cancelRequest = true;
                    }
                    if (cancelRequest) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_CACHE_TO_SD: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemID);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Without a bound cache service the download request is sent as a
                        // started-service intent with autoplay off; with it bound the download is
                        // queued directly.
                        if (audioCacheService == null) {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            }
            case MENU_DEQUEUE: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(itemID);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case MENU_DELETE_CACHE: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemID);
                    if (item != null) {
                        if (audioCacheService == null) {
                            intent = new Intent(ACTION_CACHE_DELETE, null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            }
            case MENU_CACHE_PLAY_REQUEST: {
                int requestCode;
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemID);
                    // Builds a play request for this row, wrapped in a PendingIntent that the
                    // cache service can fire once the download is done; the request also carries a
                    // PendingIntent that reloads the playlist file, and the playlist id and
                    // manager prefix.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        requestCode = RequestCodes.next();
                        Playlist item_playlist = playlist;
                        Intent playIntent = new Intent(
                                ACTION_AUDIO_PLAY,
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemID);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (item_playlist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, item_playlist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio442518_PlaylistManager.getActionPrefix());
                        String title = item.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }

                        Intent loadIntent = Audio442518_PlaylistManager.createLoadIntent(this, "Audio442518_playlist.json");
                        // Each PendingIntent gets its own RequestCodes.next() value; with flag 0 a
                        // matching earlier PendingIntent would otherwise be returned with its old
                        // extras.
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(
                                this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(aItem);
            }
        }
        return true;
    }

    /**
     * Stores the pending type and row, then on OK opens the system write-settings screen for this
     * package; the answer returns through onActivityResult under REQUEST_WRITE_SETTINGS, and
     * declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int whichTrack) {
        pendingRequestCode = type;
        pendingTrackIndex = whichTrack;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent  = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The request code is the sound type given to requestPermissions; a granted storage permission
     * sets that sound for the pending row, and the pending request is cleared whatever the result.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, stores the
     * mode name in preferences (commit writes synchronously) and shows the message if there is
     * one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the playlist and reshuffles it when turning shuffle on; the
     * service's list is reshuffled too unless it already has the same order as this playlist, then
     * the indicator, preference and toast follow as for repeat.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // Only reshuffle the service's list when it isn't already ordered like ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, its text replaced on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's private preferences; -1, when no row is fully visible, is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                 firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was stored.
     */
    private void restoreListScroll() {
        int firstVisible = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            firstVisible = prefs.getInt(PREF_LIST_INDEX, firstVisible);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Modes are kept in a preferences file named after the activity, separate from the
     * per-activity preferences used for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing value reads as SEQUENTIAL; a stored value must be a ShuffleMode name, as
     * setShuffleMode writes with name(), or valueOf throws.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing value reads as OFF; a stored value must be a RepeatMode name, as setRepeatMode
     * writes.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, restores the scroll row, then
     * performs one pending autoplay. A requested track plays only when the service is stopped, or
     * paused on a different list, and the request is cleared either way; with no request,
     * startFromBeginning plays row 0 under the same condition.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio442518));
        } else {
            // Set new list
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean matchesServiceSnapshot = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !matchesServiceSnapshot)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startFromBeginning) {
                    return;
                }
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean matchesServiceSnapshot = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !matchesServiceSnapshot)) {
                    playTrack(0);
                }
            }
            startFromBeginning = false;
        }
    }

    /**
     * Marks the row current, reads its item through the adapter, and if both item and service
     * exist, gives the service this playlist and sends a play request for the index; a missing
     * adapter or service plays nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(playIntent);

            // The title view is dropped so the next setTitleText looks it up again.
            titleView = null;
            // If the service is not bound yet the play intent is also used to bind it, and
            // onServiceConnected refreshes the UI when it connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Built in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track info strings and scroll offset are kept in fields so the dialog can be refilled after
     * recreation from the saved bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The item being inspected for metadata
    AudioItem pendingItem;
    /**
     * The metadata fetch now running, if any; cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewBadHtml with a stream's url; a matching url skips the network fetch. It is
     * declared volatile, so a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager; it decides saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean startFromBeginning;
    private boolean retainingInstance;

    /**
     * True between showTrackInfo opening the info dialog and the user closing it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private Toast toast = null;
    /**
     * Initial tint values, kept until applyThemeColors resolves colours from the theme or a
     * swatch.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * needRefreshAction keeps the refresh entry in the menu; startProgressWhenReady records
     * progress requested before that entry existed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * -1 until onCreate resolves it.
     */
    int accentColor = -1;

    private int toolbarColor;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * serviceBound is true while connected; serviceBinding is true from the bind request until
     * onStop resets it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;

    private AudioCacheController pendingCacheItem;

    /**
     * Feature switches that gate the context menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Keys in the preference files written by saveListState, setShuffleMode and setRepeatMode.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PLAYLIST_PREF_NAME = "com.mivorio.dev391844.app835828.AudioActivity";

    /**
     * Intent action and extra names; an intent or broadcast is matched only when the strings are
     * identical, so these must equal the names used by the services and by the receivers
     * registered in onStart.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev391844.app835828.Audio442518.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_AUDIO_START = "com.mivorio.dev391844.app835828.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev391844.app835828.audio.action.PLAY";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev391844.app835828.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.mivorio.dev391844.app835828.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev391844.app835828.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev391844.app835828.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app835828.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev391844.app835828.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev391844.app835828.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT";

    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev391844.app835828.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev391844.app835828.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev391844.app835828.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT";
    private static final String BROADCAST_CACHE_STATUS_CHANGE = "com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_CACHE_DOWNLOADED = "com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_CACHE_DELETED = "com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CACHE_LOADED = "com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CACHE_ERROR = "com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR";

    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev391844.app835828.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Created when the activity is constructed, so posted tasks run on that thread, the main
     * thread for an activity.
     */
    private final Handler handler = new Handler();
    /**
     * Context-menu group ids; the first three also serve as permission request codes, and the two
     * dialog ids select managed dialogs in onCreateDialog and onPrepareDialog.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    private static final int SHARE_REQUEST = 4;
    private static final int TRACK_INFO_REQUEST = 6;
    private static final int PLAY_MP3_REQUEST = 14;
    private static final int PLAY_RADIO_MODE_REQUEST = 15;
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_CANCEL = 18;
    private static final int MENU_DELETE_CACHE = 19;
    private static final int MENU_DEQUEUE = 13;
    private static final int MENU_CACHE_TO_SD = 12;
    private static final int MENU_CACHE_PLAY_REQUEST = 11;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private int displayRotation = -1;
    /**
     * -1 in both means no sound request waits for a permission.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean titleBlinkOn = false;
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service instance, refreshes the UI and restarts the blink if paused
     * on this list. A non-empty service list with the same content replaces the activity's
     * playlist object so both share one list; an empty or missing service list gets this playlist
     * instead, and then any pending autoplay or start-from-beginning request runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // A different non-empty list in the service is left alone, so another screen's
                    // playback continues.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // No current
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track plays only when the service is stopped or paused on another
                // list; the start-from-beginning request below plays row 0 with no such check.
                if (autoPlayTrack >= 0) {
                    // As when the list arrives later, a requested track never interrupts playback.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }

            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at the shared "audio_cache.dat" file, passes this
     * activity's own cache file name to mergeAndDelete, then starts a full cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio442518_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
            pendingCacheItem = null;
        }
    };

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. Controls are
     * enabled only when the service holds this list; otherwise everything is reset to zero and the
     * no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar's maximum is the service's duration, so seek positions and
                    // progress are in the same units as getDuration and getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service when no view was cached, no title is
                    // known, or it still shows no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();

                        setTitleText(nowPlaying);
                    }
                    int position = audioService.getCurrentPosition();
                    String progress = "0:00";
                    // -1 from the service means no position yet; the bar shows 0 and the text
                    // "0:00", and the same applies to a -1 duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progress = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(progress);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        progress = TimeFormatter.format(duration);
                    } else {
                        progress = "0:00";
                    }
                    setTotalTimeText(progress);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updater, which keeps rescheduling
                        // itself while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player, and only while the service holds this
                        // list; programmatic setProgress calls do not.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only while playing and the service holds this list; otherwise the
     * play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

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

    /**
     * True when the service is bound and holds a list that isSamePlaylist ours. The playback
     * state is not checked.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Identity of the list is decided by Playlist.isSamePlaylist.
        return audioService != null &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the seek bar and time text to the service's position, then reschedules itself one
     * second later only while the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seek_pos = audioService.getCurrentPosition();
                    if (seek_pos != -1) {
                        seekBar.setProgress(seek_pos);
                        setCurrentTimeText(TimeFormatter.format(seek_pos));
                    } else {
                        seekBar.setProgress(seek_pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible; Blinker decides when
     * ticks happen.
     */
    private Blinker blinkController = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * Stops the blink and forces the time visible, but only once the time view has been looked up.
     */
    private void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and the player's state.
     * Activity fields are copied in onPreExecute on the main thread, the loop runs in the
     * background and stops early when cancelled, and the result says whether any record changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio442518 activity;
        private Playlist playlist;
        private AudioCacheService audioCacheService;
        private AudioService audioService;

        @Override
        protected void onPreExecute() {
            playlist = activity.playlist;
            audioCacheService = activity.audioCacheService;
            audioService = activity.audioService;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if (playlist != null && audioCacheService != null) {
                // Storage availability and download permission are read once per run and used for
                // every row.
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();
                if (audioService != null) {
                    boolean matchesServiceSnapshot = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is not on this list, the current item is AudioItem.empty(),
                    // which the isSameTrack check below compares each row against.
                    AudioItem currentItem = matchesServiceSnapshot ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem wrapper = playlist.getItem(i);
                        if (wrapper != null) {
                            String currentUri = wrapper.uri;
                            boolean isPlayingItem = wrapper.isSameTrack(currentItem);
                            if (audioCacheService.isInCache(currentUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(currentUri);

                                // A row flagged as downloaded whose file is missing, or cannot be
                                // checked because storage is unavailable or it has no file name,
                                // loses its flag.
                                if (cacheItem.downloaded) {
                                    // If it's not there, clear the local flag
                                    boolean foundLocally = false;
                                    if (storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cachedFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        foundLocally = cachedFile.exists();
                                    }
                                    if (!foundLocally) {
                                        audioCacheService.setFlag(currentUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundLocally = false;
                                    if (storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cachedFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        foundLocally = cachedFile.exists();
                                    }

                                    if (foundLocally) {
                                        // OK!
                                        audioCacheService.setFlag(currentUri, true);
                                    } else {
                                        // It's gone - reset its state
                                        audioCacheService.setStatus(currentUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When a download may run, queued items that can be downloaded
                                // and are not streams are queued again.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (wrapper.isCacheable() && !wrapper.type.isLiveStream()) {
                                        audioCacheService.queueDownload(wrapper.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        // Items that are not the one being played lose their playing state
                                        (!matchesServiceSnapshot || !isPlayingItem)) {
                                    audioCacheService.setStatus(currentUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; in any other player state the loop continues
                            // without counting a change.
                            if (matchesServiceSnapshot && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    boolean streaming = audioService.isStreaming();
                                    audioCacheService.setStatus(
                                            currentUri,
                                            streaming ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(currentUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // No state?  None found.
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // No service: only check the cached files
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem wrapper = playlist.getItem(i);
                        if (wrapper != null) {
                            String currentUri = wrapper.uri;
                            if (audioCacheService.isInCache(currentUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(currentUri);

                                if (cacheItem.downloaded) {
                                    // If it's not there, clear the local flag
                                    boolean foundLocally = false;
                                    if (storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cachedFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        foundLocally = cachedFile.exists();
                                    }
                                    if (!foundLocally) {
                                        audioCacheService.setFlag(currentUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundLocally = false;
                                    if (storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cachedFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        foundLocally = cachedFile.exists();
                                    }

                                    if (foundLocally) {
                                        // OK!
                                        audioCacheService.setFlag(currentUri, true);
                                    } else {
                                        // It's gone - reset its state
                                        audioCacheService.setStatus(currentUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never redraws, so a newer sync started by syncCache alone updates
            // the rows.
            if (isCancelled()) {
                return;
            }

            boolean cacheStateChanged = ((Boolean) result).booleanValue();
            if (cacheStateChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
