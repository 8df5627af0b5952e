/*
 * Shows a list of audio tracks and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. onCreate either builds the playlist straight from resource
 * arrays or, when it is expandable, asks Audio368811_PlaylistManager to load or expand it; the
 * manager answers through local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * both services and registers four local receivers, and onStop saves the list, unbinds and
 * unregisters them. Transport buttons, option items and per-row context menu groups become intents
 * or calls to the services, while shuffle and repeat modes persist in shared preferences. A
 * background CacheSyncTask reconciles each row's cache state with the files on disk and with the
 * track the service is playing.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio368811 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
  // Intent extras

  private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  // Used to determine whether the parent activity is reachable.

  private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

  private static boolean flagEnabled = true;

  private LocalBroadcastManager localBroadcastManager;          // For sending broadcasts within our own app
  /**
   * The four receiver fields double as registration flags. onStart creates and registers each one
   * only while it is null, and onStop unregisters it and sets it back to null, so a non-null field
   * means it is registered with localBroadcastManager.
   */
  private AudioServiceReceiver audioServiceReceiver;            // Receiver for media broadcasts
  private AudioCacheServiceReceiver audioCacheServiceReceiver;  // Receiver for cache broadcasts
  private SetRingtoneReceiver setRingtoneReceiver;              // Receiver for service broadcasts
  private PlaylistManagerReceiver playlistManagerReceiver;      // Receiver for playlist broadcasts

  /**
   * Set only when onToolbarSwatchReady receives a colour other than -1, and then used as the
   * background of the music controls.
   */
  private int toolbarColor;                                     // Color from toolbar swatch

  /**
   * Set in onCreate from R.id.recycler. Its adapter is the PlaylistAdapter that refreshList
   * creates, and playTrack and the service callback cast it to that type.
   */
  protected RecyclerView recyclerView;                          // View for track list
  protected LinearLayoutManager layoutManager;                  // Layout manager for the list view

  /**
   * Row index requested through the AutoPlayTrack extra, where -1 means no request. The first time
   * refreshList or the service connection sees both a playlist and a service, the request is
   * consumed, so it fires at most once.
   */
  private int autoPlayTrack = -1;

  /**
   * When true, track 0 is played under the same once-only rules, but only if autoPlayTrack holds
   * no request, because that check comes first.
   */
  private boolean autoPlayPending;
  /**
   * True when the list comes from the playlist manager rather than being built inline. It decides
   * whether the list is reloaded in onRestart and saved in onStop, and it survives recreation
   * through ARG_PLAYLIST_EXPANDABLE.
   */
  private boolean playlistExpandable;
  /**
   * The list this screen shows. It may be replaced by the manager's playlist or by the service's
   * own instance when isSamePlaylist matches them, so its object identity can change while the
   * screen is alive.
   */
  private Playlist playlist;

  private String statusText;                        // Last text shown in the track title view

  private boolean refreshNeeded;                    // refresh menu item needed
  /**
   * True while a refresh indicator has been requested but the menu item did not yet exist;
   * onCreateOptionsMenu then shows it. It is saved under ARG_START_PROGRESS_ON_READY.
   */
  private boolean progressRunning;
  /**
   * Null whenever the options menu has no refresh item, and setRefreshIndicatorVisible and
   * hideRefreshIndicator both check for that.
   */
  private MenuItem refreshMenuItem;

  // Saved audio service settings

  private PlayerType playerMode = PlayerType.STREAM;

  // Track info

  boolean showingTrackInfo;
  /**
   * Text shown in the track info dialog (id 2). fillTrackInfo fills these fields, and they are
   * saved and restored so a recreated dialog shows the same values. A null or empty field hides
   * its heading, divider and text in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The lookup task that is running. The progress dialog's cancel listener and onDestroy both
   * cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * The item whose info is being fetched. A non-null value makes onPrepareDialog for dialog 3
   * start a lookup, and it is saved as a parcelable so a recreated screen repeats the lookup.
   */
  AudioItem pendingItem;
  /**
   * A stream URI that isNewBadHtml treats as not new, so onPrepareDialog shows the info dialog for
   * that stream without querying it again.
   */
  volatile String lastBadHtml;
  /**
   * The inflated layout of dialog 2. onSaveInstanceState reads the scroll offset of its scroll
   * view from here.
   */
  private View trackInfoView;
  /**
   * Scroll offset that onPrepareDialog restores into the description's scroll view.
   * prepareTrackInfoDialog sets it to zero, so a new dialog opens at its top.
   */
  int trackInfoScrollY;

  /**
   * Copies the service's position into the seek bar and the time label, then reposts itself after
   * 1000 ms for as long as the service reports playing. Once playback pauses or stops, it stops
   * rescheduling itself. updateSeekBar starts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null && seekBar != null)
      {
        int pos = audioService.getCurrentPosition();

        // A position of -1 means the service has none. The bar is given -1, which ProgressBar
        // clamps to its minimum, and the label shows "0:00".
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
        else
        {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }

        // onStop sets seekBar to null, so a run that was already posted finds it null at the check
        // above and ends the loop.
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * A single Toast is kept and reused, so a new message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;

  /**
   * Saves everything needed to rebuild the track info dialogs and the status line. The pending
   * item is written only when a lookup is running.
   */
  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);

    if (pendingItem != null)
      state.putParcelable("GettingTrackInfo", pendingItem);

    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while the info dialog is showing.
    // Otherwise the key is not written, and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View sv = trackInfoView.findViewById(R.id.scrollview);

      if (sv != null)
      {
        trackInfoScrollY = sv.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);

    // onCreate reads these four values back to restore the refresh indicator, the refresh menu
    // item, the playlist source and the title line.
    state.putBoolean(ARG_START_PROGRESS_ON_READY, progressRunning);
    state.putBoolean(ARG_REFRESH_NEEDED, refreshNeeded);
    state.putBoolean(ARG_PLAYLIST_EXPANDABLE, playlistExpandable);
    state.putString(ARG_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio368811_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Each time the screen leaves the foreground, it stores the first fully visible row and the
   * playlist's state in the activity preferences. It also clears retainingInstance, which
   * onRetainCustomNonConfigurationInstance sets.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    saveListPosition();

    retainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * For an expandable list, it re-reads the manager's stored status. EXPANDED triggers a fresh
   * expansion, and SAVED reloads the saved file with a maximum age of DateUtils.DAY_IN_MILLIS
   * (86,400,000 ms). Any other status leaves the list as it is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.onRestart();

      PlaylistStatus status = Audio368811_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio368811_activity_title);

    // Inflate the music controls; hide the stub if that fails.

    ViewStub controlsStub = findViewById(R.id.music_controls);
    // Inflates the controls layout in place of the stub. Passing NO_ID to setInflatedId lets the
    // inflated root keep the id from its own layout.
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View view = controlsStub.inflate();
      if (view == null)
        controlsStub.setVisibility(View.GONE);
    }

    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
    // often. The other buttons only need a click listener, which onClick dispatches by view id.
    if (playButton == null)
      playButton = findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton navButton = findViewById(R.id.prev);
    if (navButton != null)
      navButton.setOnClickListener(this);

    navButton = findViewById(R.id.next);
    if (navButton != null)
      navButton.setOnClickListener(this);

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    recyclerView = findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView that adapter changes never alter its own size, so content
    // updates skip a full relayout.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks themeColor as unset. It is later passed to ThemeUtils.getAppName when a share text
    // needs the app's name.
    if (themeColor == -1)
      themeColor = ThemeUtils.getAppNameResId(this);

    // trackInfo becomes true when the restored state shows the info dialog or has a pending
    // lookup. In that case the playlist is loaded with a maximum age of 0 instead of one day.
    boolean trackInfo = false;

    // Restore saved state if present

    if (savedInstanceState != null)
    {
      showingTrackInfo = trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

      // A lookup that was running when the screen was destroyed counts as well, because dialog 3
      // will repeat it.
      if (pendingItem != null)
        trackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
      // The title is restored only when one was saved. Otherwise updateSeekBar sets it once
      // onStart runs.
      if (statusText != null)
        setTrackTitle(statusText);

      progressRunning = savedInstanceState.getBoolean(ARG_START_PROGRESS_ON_READY);
      refreshNeeded = savedInstanceState.getBoolean(ARG_REFRESH_NEEDED);
      playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_EXPANDABLE);
    }

    Intent intent = getIntent();

    if (intent != null)
    {
      // Get the track to auto-play, if any

      autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }

    autoPlayPending = false;

    // When the manager is idle, this instance decides how the list is made. When the manager is
    // already loading or expanding, the list arrives later through PlaylistManagerReceiver, and
    // playlist stays null until then.
    if (!Audio368811_PlaylistManager.isLoadingOrExpanding(this))    // If playlist manager is not loading or loaded
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio368811_track_types, R.array.Audio368811_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;             // make sure the options menu has a refresh button

        // Example: a fresh start with no info dialog passes 86,400,000 ms as the maximum age. The
        // result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        loadPlaylist(trackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
      }
      else
      {
        // A list that cannot be expanded is built right away from the four resource arrays. It
        // gets the same name as in expandPlaylist and the stored shuffle and repeat modes, and
        // refreshList shows it immediately.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio368811/playlist_835828_391844_368811";

        Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio368811_track_files,
                                                                R.array.Audio368811_track_titles,
                                                                R.array.Audio368811_track_descriptions,
                                                                R.array.Audio368811_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();

        refreshList();
      }
    }
    else
    {
      // Without saved state the flags are recomputed. refreshNeeded follows playlistExpandable, so
      // the menu keeps a refresh item for lists that can be expanded.
      if (savedInstanceState == null)
      {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio368811_track_types, R.array.Audio368811_track_files);
      }

      // The menu does not exist yet at this point, so setRefreshIndicatorVisible only records
      // progressRunning = true, and onCreateOptionsMenu expands the indicator later.
      if (Audio368811_PlaylistManager.isExpanding(this))
        setRefreshIndicatorVisible();
    }

    // The user can use the device volume control keys to control the volume of the music.

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    // Save our initial rotation

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 makes applyThemeColors take the icon colour from the toolbar theme rather than from a
    // swatch.
    applyThemeColors(-1);
  }

  /**
   * When a delayed ad load is signalled, the ad is loaded again into the same content layout that
   * onCreate used.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  /**
   * Builds the two managed dialogs. Id 2 shows track info, and both its OK button and cancelling
   * clear showingTrackInfo so it is not restored. Id 3 is an indeterminate progress dialog whose
   * cancellation stops the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch(id)
    {
      case 2:                                   // track info
      {
        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated with no parent because the AlertDialog hosts the view. The reference is kept so
        // onPrepareDialog and onSaveInstanceState can reach its children.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }

      case 3:                                   // getting track info
      {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Only acts while a lookup runs. removeDialog discards the cached dialog, so the next
            // showDialog(3) builds a new one.
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        dialog = pd;
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Runs before every showDialog. For id 2 it copies the stored fields into the view, and for id 3
   * it starts the lookup that will later open id 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2:
      {
        // Each optional section (artist, album, year, stream metadata, description) shows its
        // heading, divider and text only for a non-empty value. The title is always shown, with a
        // fallback string.
        if (showingTrackInfo && trackInfoView != null)
        {
          View view;
          TextView text;

          // Title

          text = trackInfoView.findViewById(R.id.title_text);
          if (text != null)
            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

          // Artist

          view = trackInfoView.findViewById(R.id.artist_heading);
          View divider = trackInfoView.findViewById(R.id.artist_line);
          text = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (view != null) view.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null) view.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          // Album

          view = trackInfoView.findViewById(R.id.album_heading);
          divider = trackInfoView.findViewById(R.id.album_line);
          text = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (view != null) view.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null) view.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          // Year

          view = trackInfoView.findViewById(R.id.year_heading);
          divider = trackInfoView.findViewById(R.id.year_line);
          text = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (view != null) view.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null) view.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          // SHOUTcast information, if we have any

          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          divider = trackInfoView.findViewById(R.id.shoutcast_line);
          text = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (view != null) view.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null) view.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          // Description, if we have one

          view = trackInfoView.findViewById(R.id.description_heading);
          divider = trackInfoView.findViewById(R.id.description_line);
          text = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (view != null) view.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (text != null)
            {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the dialog lays out its content.
              // trackInfoScrollY is 0 for a fresh dialog and the saved offset after recreation,
              // and it is applied only when a description is shown.
              final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);

              if (sv != null)
              {
                sv.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    sv.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (view != null) view.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }
        }
        break;
      }

      case 3:
      {
        // There are three lookup paths. A live stream queries stream metadata unless its URI
        // equals lastBadHtml, an asset is read through AssetInfoTask, and anything else goes to
        // RemoteInfoTask. Each task is stored in pendingTask so the cancel listener can stop it.
        if (pendingItem != null)
        {
          AudioItem item = pendingItem;
          if (item.type.isLiveStream())
          {
            // Only query the stream if it isn't the one that last failed.

            if (isNewBadHtml(item.uri))
            {
              pendingItem = item;

              // Go get more info about the selected stream.

              StreamMetadataTask task = new StreamMetadataTask(new TrackDownloadListener(this, item));

              pendingTask = task;
              task.execute(item.uri);
            }
            else
            {
              // DownloadResult.empty() makes fillTrackInfo use only the item's title and leave the
              // stream section empty.
              showTrackInfo(item, DownloadResult.empty());
            }
          }
          else
          {
            pendingItem = item;

            TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);

            if (item.isAsset())
            {
              // Get the information from the embedded track

              AssetInfoTask task = new AssetInfoTask(callback);

              pendingTask = task;

              try
              {
                // Prepend the playlist folder to the file name, if there is one.

                String filename = item.uri;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                // folder leaves the name unchanged.
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder))
                  filename = folder + "/" + filename;

                // openFd throws IOException when the asset cannot be opened as a file descriptor,
                // for example when it is missing. The catch below handles that case.
                task.execute(getAssets().openFd(filename));
              }
              catch (IOException e)
              {
                e.printStackTrace();

                // The pending state is cleared before posting, so the progress dialog's cancel
                // listener finds no task. TrackInfoFallbackTask is then posted for the item.
                pendingTask = null;
                pendingItem = null;

                if (handler != null)
                  handler.post(new TrackInfoFallbackTask(this, item));
              }
            }
            else
            {
              // Get the information from the remote track

              RemoteInfoTask task = new RemoteInfoTask(callback);

              pendingTask = task;
              task.execute(item.uri);
            }
          }
        }
        else
        {
          // With no item to look up, TrackInfoErrorTask is posted to the handler instead.
          if (handler != null)
            handler.post(new TrackInfoErrorTask(this));
        }
        break;
      }
    }
  }

  /**
   * The share item is promoted to an always-visible action or removed, depending on showShareMenu.
   * The refresh item is kept only when refreshNeeded is true, and its reference is stored for the
   * indicator methods.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareMenu)
    {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // If we have a remote playlist then we will need the refresh menu item.

    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // This is where an indicator requested before the menu existed (progressRunning) is finally
      // shown.
      if (progressRunning)
        setRefreshIndicatorVisible();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the radio items that match the stored shuffle and repeat modes. Any value not named
   * falls to the default case, so shuffle shows as off and repeat as off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Check the shuffle mode choice that is in effect.

    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null)
    {
      SubMenu modeMenu = modeItem.getSubMenu();

      if (modeMenu != null)
      {
        Playlist.ShuffleMode shuffle = getShuffleMode();
        switch (shuffle)
        {
          default:
          case SEQUENTIAL:
          {
            modeItem = modeMenu.findItem(R.id.shuffle_mode_off);
            break;
          }

          case SHUFFLE:
          {
            modeItem = modeMenu.findItem(R.id.shuffle_mode_on);
            break;
          }
        }

        if (modeItem != null)
        {
          modeItem.setChecked(true);
        }
      }
    }

    // Check the repeat mode choice that is in effect.

    modeItem = menu.findItem(R.id.repeat_mode);
    if (modeItem != null)
    {
      SubMenu modeMenu = modeItem.getSubMenu();

      if (modeMenu != null)
      {
        int id;
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat)
        {
          default:
          case OFF:
          {
            id = R.id.repeat_mode_off;
            break;
          }

          case ONE_TRACK:
          {
            id = R.id.repeat_mode_single;
            break;
          }

          case ALL_TRACKS:
          {
            id = R.id.repeat_mode_all;
            break;
          }
        }

        modeItem = modeMenu.findItem(id);
        if (modeItem != null)
        {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean ret = false;

    switch (item.getItemId())
    {
      // Shares the service's now-playing title, plus its URI when shareable, as "listening to"
      // text. Without a prepared service it describes the playlist's current item. An empty result
      // becomes "listening to" the app name.
      case R.id.share:
      {
        String shareBody = "";

        if (audioService != null && audioService.isPrepared())
        {
          String title = audioService.getNowPlayingText();

          // The placeholder no_track text is never shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            shareBody = getString(R.string.listening_to, title);

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri())
          {
            // A space separates the title from the URI only when a title was added.
            if (shareBody.length() > 0)
              shareBody += " ";

            shareBody += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
          shareBody = describeTrack(playlist.getCurrentItem());

        if (shareBody.length() == 0)              // if there was no current track
          shareBody = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(sharingIntent);

        ret = true;
        break;
      }

      case R.id.stop:                           // stop playing the current list
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        ret = true;
        break;

      // The two shuffle cases leave ret false, so the item also reaches
      // super.onOptionsItemSelected.
      case R.id.shuffle_mode_on:                // turn on shuffle for the current playlist
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.shuffle_mode_off:               // turn off shuffle for the current playlist
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      // The repeat items are consumed only when a playlist exists. Without one, ret stays false
      // and the item goes to super.
      case R.id.repeat_mode_off:                // turn off repeat for the current playlist
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          ret = true;
        }
        break;
      }

      case R.id.repeat_mode_single:             // repeat the current track for the current playlist
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          ret = true;
        }
        break;
      }

      case R.id.repeat_mode_all:                // repeat all tracks for the current playlist
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          ret = true;
        }
        break;
      }

      case R.id.refresh:
      {
        // The scroll position is saved first, because the expanded list replaces the adapter's
        // data, and refreshList restores the position from preferences.
        saveListPosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        ret = true;
        break;
      }

      case R.id.goto_current_track:
      {
        ret = true;
        // This item always reports that there is no current track.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }

      default:
        break;
    }

    if (!ret)
      ret = super.onOptionsItemSelected(item);

    return ret;
  }

  /**
   * Runs on return from the write-settings screen. If writing is now allowed and a request is
   * waiting, the flow continues to the storage-permission step; otherwise the request is dropped.
   * Example: "set as alarm" on row 5 waits as code 3, arg 5, and continues as
   * requestTrackPermission(3, 5).
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_CODE_SETTINGS)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingRequestArg != -1)
          requestTrackPermission(pendingRequestCode, pendingRequestArg);
      }
      else
      {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The menu item's group id chooses the action, and its item id carries the row index that
   * onCreateItemContextMenu put there. Item id -1 is left to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemIndex = item.getItemId();
    if (itemIndex == -1)
      return super.onContextItemSelected(item);

    AudioItem audioItem;

    switch(item.getGroupId())
    {
      // Ringtone, notification and alarm all follow one path. On API 23+ the user first grants
      // write-settings access through the settings screen, then storage permission is checked, and
      // finally setTrackAsSound starts SetRingtoneService.
      case 1:                                         // set as ringtone
        if (showRingtoneOption)
        {
          if (canWriteSettings())
            requestTrackPermission(1, itemIndex);
          else
            requestSettingsPermission(1, itemIndex);
        }
        break;

      case 2:                                         // set as notification sound
        if (showNotificationOption)
        {
          if (canWriteSettings())
            requestTrackPermission(2, itemIndex);
          else
            requestSettingsPermission(2, itemIndex);
        }
        break;

      case 3:                                         // set as an alarm sound
        if (showAlarmOption)
        {
          if (canWriteSettings())
            requestTrackPermission(3, itemIndex);
          else
            requestSettingsPermission(3, itemIndex);
        }
        break;

      case 4:                                         // share track information
        if (showShareOption)
        {
          String shareBody = "";
          Intent sharingIntent = null;

          // An empty description is replaced by "listening to" the app name. A missing playlist or
          // row shows an error toast and starts nothing.
          if (playlist != null)
          {
            audioItem = playlist.getItem(itemIndex);

            if (audioItem != null)
            {
              shareBody = describeTrack(audioItem);
              if (shareBody.length() == 0)                        // if there was no current track
                shareBody = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeColor));

              sharingIntent = new Intent(Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sharingIntent != null)
            startActivity(sharingIntent);
        }
        break;

      case 6:                                         // get track information
        // Storing the item and showing dialog 3 makes onPrepareDialog start the lookup while the
        // progress dialog is visible.
        if (playlist != null)
        {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null)
          {
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;

      case 11:                                        // download into the cache and play
      {
        // Live streams and items that cannot be cached are skipped. Otherwise a play intent for
        // the row is wrapped in a PendingIntent and handed to the cache service to run after the
        // download, along with the playlist id, the manager's action prefix, the title, and a
        // PendingIntent that loads Audio368811_playlist.json.
        if (playlist != null)
        {
          AudioItem item1 = playlist.getItem(itemIndex);
          if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream())
          {
            // PendingIntents that differ only in extras count as equal, so each gets a distinct
            // request code from RequestCodes.next. This keeps one track's play request from
            // replacing another's.
            int requestCode = RequestCodes.next();
            String title = item1.title;

            Intent playIntent = new Intent("com.mivorio.dev391844.app835828.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", itemIndex);
            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);

            if (playlist != null)
              playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_ID", playlist.id);

            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_MANAGER_PREFIX", Audio368811_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.mivorio.dev391844.app835828.extra.TITLE", title);

            Intent loadIntent = Audio368811_PlaylistManager.createLoadIntent(this, "Audio368811_playlist.json");
            playIntent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent pi2 = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (pi2 != null)
            {
              // When the cache service is bound it is called directly. Otherwise the same request
              // is sent as a DOWNLOAD intent to AudioCacheService with autoplay on and the play
              // PendingIntent attached.
              if (audioCacheService != null)
              {
                audioCacheService.download(item1.uri, false, true, pi2);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item1.uri);
                intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT", pi2);

                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }

      case 12:                                        // download into the cache
      {
        // Download without autoplay, under the same cacheable and not-live rule. It is queued on
        // the bound service, or sent as a DOWNLOAD intent with AUTOPLAY false.
        if (playlist != null)
        {
          AudioItem item1 = playlist.getItem(itemIndex);

          if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.queueDownload(item1.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item1.uri);
              intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false);

              startService(intent);
            }
          }
        }
        break;
      }

      case 13:                                        // cancel the download
        // Cancelling needs a bound cache service; without one, nothing happens.
        if (playlist != null && audioCacheService != null)
        {
          AudioItem item1 = playlist.getItem(itemIndex);
          if (item1 != null)
          {
            audioCacheService.cancelDownload(item1.uri);
          }

        }
        break;

      case 18:                                        // reset the saved playback position
      {
        // If the row is the service's current track of this list, playback is rewound to 0,
        // auto-resume is turned off, and the cached progress is zeroed. For any other row only the
        // cached progress is zeroed, which needs a bound cache service. Rows are redrawn only when
        // something was reset.
        boolean resetList = false;

        if (audioService != null && playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);

            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getUri(itemIndex), 0);

            resetList = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
            resetList = true;
          }
        }

        if (resetList)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        break;
      }

      case 19:                                        // delete from the cache
        if (playlist != null)
        {
          AudioItem item1 = playlist.getItem(itemIndex);
          if (item1 != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCache(item1.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev391844.app835828.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", item1.uri);

              startService(intent);
            }
          }
        }
        break;

      // Play and resume take the same path, and playTrack sends a play intent for the row.
      case 14:                                        // play
      case 15:                                        // resume
        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:                                        // pause
      {
        // Pausing and stopping only act on the row the service is currently on in this same list;
        // for any other row they do nothing. Both first reset startPosition and auto-resume.
        boolean pauseService = false;
        Intent intent = null;

        if (audioService != null && playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            pauseService = true;
          }
        }

        if (pauseService)
          startService(intent);
        break;
      }

      case 17:                                        // stop
      {
        boolean stopService = false;
        Intent intent = null;

        if (audioService != null && playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            stopService = true;
          }
        }

        if (stopService)
          startService(intent);
        break;
      }

      // Unknown groups return the superclass result rather than true.
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons by view id. Play, pause and stop become intents to the audio
   * service, next and previous go to the service or move the local cursor, and shuffle and repeat
   * cycle the stored modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;

    int id = view.getId();

    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play hands the current playlist to the service before sending the play intent. The track
        // index is the playlist's current index, or 0 without a playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        int index = playlist != null ? playlist.getCurrentIndex() : 0;

        intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.next)
    {
      // When the service is playing this list, it advances. Otherwise only the local cursor moves,
      // and the rows are redrawn to show the new current row.
      if (isPlayingCurrent())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingCurrent())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // A toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each confirmed
      // with a toast.
      Playlist.ShuffleMode mode = getShuffleMode();

      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
      // mode.
      Playlist.RepeatMode mode = getRepeatMode();

      switch(mode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          }
          break;

        case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          }
          break;

        default:
          break;
      }
    }
  }


  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0)
      return;

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu entry uses its group id as the action code and the row position as its item id, and
   * onContextItemSelected decodes both. An invalid position or a missing playlist yields an empty
   * menu.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist == null || !playlist.isValidIndex(position))
      return;

    // Set the header title

    AudioItem item = playlist.getItem(position);

    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Any row can be played; the row the service is on can also be resumed or paused, and stopped.
    menu.add(14, position, 0, R.string.audio_context_menu_play);
    if (isPlayingCurrent() && playlist.isCurrentIndex(position) && !audioService.isStopped())
    {
      if (audioService.isPaused())
        menu.add(15, position, 0, R.string.audio_context_menu_resume);
      else
        menu.add(16, position, 0, R.string.audio_context_menu_pause);

      menu.add(17, position, 0, R.string.audio_context_menu_stop);
    }

    // A remote file can be downloaded into the cache (and played when it is there), its download
    // cancelled, or its cached file deleted, by its cache state.
    if (item != null && item.isCacheable())
    {
      // When the cache service is not bound, CacheItem.empty() stands in for the row's cache
      // state.
      CacheItem cached = (audioCacheService != null) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
      if (cached.downloaded)
        menu.add(19, position, 0, R.string.audio_context_menu_delete);
      else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      else
      {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
      }
    }

    // Resetting the saved position is offered only for items that are not live streams.
    if (item != null && !item.type.isLiveStream())
      menu.add(18, position, 0, R.string.audio_context_menu_reset_position);

    // The ringtone entry also needs a device that reports a phone type.
    if (showRingtoneOption && hasPhoneService())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

    if (showNotificationOption)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

    if (showAlarmOption)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

    if (showShareOption)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * A colour of -1 means the swatch gave none, and the controls keep their background. The theme
   * value goes to applyThemeColors, where -1 means "derive from the toolbar theme".
   */
  @Override
  protected void onToolbarSwatchReady(final int color, int theme)
  {
    if (color != -1)
    {
      toolbarColor = color;

      // Set the music controls background color

      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(theme);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // The stored player type is read each time the screen starts.
    playerMode = PodcastPreferences.getPlayerType(this);

    // serviceBinding blocks a second bind while a connection is still pending. The START intent
    // carries player type 0.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;

      Intent intent = new Intent("com.mivorio.dev391844.app835828.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered with LocalBroadcastManager, so it only sees broadcasts sent
    // inside this app.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev391844.app835828.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Registers the AudioServiceReceiver and its intent filters

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Registers the AudioCacheServiceReceiver and its intent filters

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Registers the SetRingtoneReceiver and its intent filters

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Registers the PlaylistManagerReceiver and its intent filters

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // Before the service connects, this shows the idle state (no track, disabled bar).
    // onServiceConnected calls it again.
    updateSeekBar();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Save the current playlist if we need to

    if (playlistExpandable && !Audio368811_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // Cancel any pending task

    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = serviceBinding = false;
    }

    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }

    // Unregister all broadcast receivers so we can start over in onStart().

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (audioCacheServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached title view and seek bar are dropped. The title is looked up again when next set,
    // and a pending progressUpdater stops at its null check.
    titleView = null;
    seekBar = null;
    hideRefreshIndicator();
  }

  @Override
  public void onDestroy()
  {
    // The info lookup is cancelled and its item dropped when the activity is destroyed.
    // audioService is cleared here and nowhere else.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * The request code is the action code from requestTrackPermission, and pendingRequestArg holds
   * the row. Codes 1 and 2 keep their value as the sound mode, while 3 becomes mode 4 (alarm
   * sound). The pending request is cleared in every case, including ones the superclass handles.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setTrackAsSound(pendingRequestArg, 1);
        break;
      }

      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setTrackAsSound(pendingRequestArg, 2);
        break;
      }

      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setTrackAsSound(pendingRequestArg, 4);
        break;
      }

      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  // Service receiver

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev391844.app835828.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  // Service receiver

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist, reapply the stored
     * modes, merge it into the service and redraw. LOADED also saves the list and refreshes the
     * seek bar. NOT_LOADED starts an expansion, and EXPANDED or an expanding error hides the
     * refresh indicator.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // If the playback service has our playlist (or none), it will need to be updated.

        boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // The loaded playlist does not have a shuffle
        // mode or a repeat mode so we need to set them.

        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist managerPlaylist = Audio368811_PlaylistManager.getPlaylist();

        if (managerPlaylist != null)
        {
          playlist = managerPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          mergePlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Save the refreshed playlist

          savePlaylist();

          if (needsUpdate)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          // If the service is paused on this list, the time display starts blinking again.
          if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinker != null)
              blinker.start();
          }
        }
      }
      else if ("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When the manager reports no loaded list, an expansion is started, and the indicator
        // stays visible until it finishes.
        expandPlaylist();

      }
      else if ("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // If the playback service has our playlist (or none), it will need to be updated.

        boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // The loaded playlist does not have a shuffle
        // mode or a repeat mode so we need to set them.

        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist managerPlaylist = Audio368811_PlaylistManager.getPlaylist();

        if (managerPlaylist != null)
        {
          playlist = managerPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          mergePlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (needsUpdate)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshIndicator();
      }
      else if ("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS");
        // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not one of its
        // constants. Only ERROR_EXPANDING changes anything here.
        if (status != null)
        {
          PlaylistStatus ps = PlaylistStatus.valueOf(status);

          switch (ps)
          {
            case ERROR_EXPANDING:
            {
              hideRefreshIndicator();
              break;
            }

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for STATUS_CHANGE, DOWNLOADED, DELETED, LOADED and ERROR, so
   * STATUS_CHANGE, DOWNLOADED and DELETED reach the final redraw branch.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // A failed download is reported; a loaded cache file is synced with the list; any other
      // change redraws the rows, whose cache state it changed.
      if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR".equals(action))
      {
        showToast(intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE"));
      }
      else if ("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED".equals(action))
      {
        syncCache();
      }
      else if (recyclerView != null && recyclerView.getAdapter() != null)
      {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  // ==================== AudioService receiver ==========================

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * All playback broadcasts are ignored unless the service is playing this screen's list, so
     * playback started elsewhere leaves this screen's controls untouched.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrent())
        return;

      if ("com.mivorio.dev391844.app835828.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.STATE");
        intent.getIntExtra("com.mivorio.dev391844.app835828.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Stopped:
            resetSeekBarDisplay();
            updatePlayPauseButtons(false);
            stopBlink();

            // On stop a real title is cleared, but the placeholder no_track text stays.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");

            break;

          // A new track is starting: the title is taken from the service, the pause button shows,
          // and the time display goes back to "0:00" without blinking.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            updatePlayPauseButtons(true);

            // Reset the blinker and the time display for the new track.

            stopBlink();

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTime("0:00");
            break;

          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlink();

            break;

          // While paused, the current-time label blinks through blinker.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null)
              blinker.start();

            break;

          default:
            break;
        }

        // Rows are redrawn on every state change, and a cache sync follows so their cache states
        // match the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();             // force the icons to update

        // The rows' cache states follow the playing track.
        syncCache();
      }
      else if ("com.mivorio.dev391844.app835828.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position defaults to 0 and is displayed the same way progressUpdater does it.
          int pos = intent.getIntExtra("com.mivorio.dev391844.app835828.extra.SEEK_POSITION", 0);

          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      }
      else if ("com.mivorio.dev391844.app835828.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder. A real title arriving while the service is
        // stopped, with a real title already showing, blanks the line, as the Stopped branch does.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          text = "";
        }

        setTrackTitle(text);
      }
      else if ("com.mivorio.dev391844.app835828.broadcast.TRACK_CHANGED".equals(action))
      {
        syncCache();
      }
      else if ("com.mivorio.dev391844.app835828.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title line; a null message is ignored.
        String text = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
        if (text != null)
          setTrackTitle(text);
      }
    }
  }

  // ==================== service connection management ==========================

  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    // Once bound, this stores the service, refreshes the controls, and reconciles playlists. The
    // service receives this list when it has none, or this screen adopts the service's instance
    // when both are the same list. A pending auto-play request then runs.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;

      // The service comes from the binder's serviceRef, and every use below checks it for null.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      updateSeekBar();          // will enable the seekbar if we're playing the current list

      if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinker != null)
          blinker.start();
      }

      // Make sure we and the service agree about which is the current playlist.

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service with no list or an empty one is given this screen's list, starting from
        // position 0 with auto-resume off.
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          // If it has no list then give it ours

          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          // When both hold the same list, the service's instance is adopted, so the screen and the
          // service share one current index and player state, and the adapter is switched to it.
          playlist = servicePlaylist;

          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // Example: autoPlayTrack 3 with the service paused on the same list does not play. The
        // request is still cleared, so it never fires later.
        if (autoPlayTrack >= 0)
        {
          // As when the list arrives later, a requested track never interrupts playback.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Set the repeat and shuffle buttons in accordance with the saved modes.

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the bound flag is cleared; the audioService field keeps its last value.
      serviceBound = false;
    }
  };

  // ==================== cache service connection management ==========================

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The cache file is set to audio_cache.dat and mergeAndDelete is given Audio368811_cache.dat
      // before the first sync runs on the rows.
      ServiceBinder serviceBinder = (ServiceBinder) binder;

      audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      cacheServiceBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio368811_cache.dat");
      syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // The service reference and cached controller are dropped, so calls that need the cache
      // service fall back to intents or skip.
      cacheServiceBound = false;
      audioCacheService = null;
      pendingCacheInfo = null;
    }
  };

  /**
   * Each run flips the current-time label between visible and invisible. stopBlink stops it and
   * forces the label visible again.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Hands the new playlist to the service, keeping the service's current track when both lists match.

  private void mergePlaylist(Playlist newList)
  {
    // Without a service or a new list, nothing changes.
    if (audioService == null || newList == null)
      return;

    Playlist serviceList = audioService.getPlaylist();

    if (serviceList != null)
    {
      // When the service holds a different instance of the same list, its current track carries
      // over. The service list's index is used if it still points at the service's current item;
      // otherwise newList is searched by item, then by URI. Example: index -1, item found at 6, so
      // 6. If nothing is found the index stays -1 and newList's cursor is unchanged.
      if (serviceList != playlist)
      {
        // A service playing a different list is left alone, and newList is not handed over.
        if (!serviceList.isSamePlaylist(newList))
          return;

        int index = serviceList.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
        {
          AudioItem item = audioService.getCurrentItem();
          index = -1;

          if (item != null)
          {
            index = newList.indexOf(item);

            // Fall back to matching by URI

            if (index == -1)
            {
              index = newList.indexOfUri(item.uri);
            }
          }
        }

        if (newList.isValidIndex(index))
          newList.setCurrentIndex(index);
      }

      // The service's playback state is copied so the rows can show it. When the service has no
      // list, this step is skipped and the list is simply handed over.
      newList.playerState = audioService.getState();
    }

    audioService.setPlaylist(newList);
    audioService.startPosition = 0;
  }

  /**
   * A theme of -1 takes iconColor from the primary colour of the toolbar theme; any other value is
   * used as the colour itself. tintColor starts as iconColor and becomes
   * ThemeUtils.getSecondaryColor when the toolbar theme resolves. Transport icons and time or
   * title text get iconColor, and the shuffle and repeat indicators get tintColor.
   */
  private void applyThemeColors(int theme)
  {
    if (theme == -1)
    {
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // A resource id of 0 means the attribute did not resolve, and iconColor keeps its previous
      // value.
      if (themeRes != 0)
        iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeRes));
    }
    else
    {
      iconColor = theme;
    }

    tintColor = iconColor;
    int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (currentTheme != 0)
      tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, currentTheme), iconColor);

    ImageView imageView = findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    TextView textView = findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(iconColor);

    textView = findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(iconColor);

    imageView = findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    textView = findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(iconColor);
  }

  /**
   * An unfilled playlist carrying the name, source, stored modes and owner class is handed to the
   * manager first. An EXPAND intent then passes the four resource array ids and the file name and
   * asks for a save afterwards. The indicator stays until PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.action.EXPAND",
              null, getApplicationContext(), Audio368811_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.name = "Audio368811/playlist_835828_391844_368811";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio368811_PlaylistManager.setPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368811_track_files);
    intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368811_track_titles);
    intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368811_track_descriptions);
    intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368811_track_types);
    intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio368811_playlist.json");
    intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    setRefreshIndicatorVisible();
  }

  private void restoreListPosition()
  {
    // The position comes from the activity's own preferences, not the shared getPrefs file, and
    // defaults to row 0.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null)
    {
      int position = prefs.getInt(SHARED_PREF_LIST_POSITION, 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(position);
    }
  }

  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // The first fully visible row is stored. When none is fully visible, NO_POSITION becomes 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
        position = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putInt(SHARED_PREF_LIST_POSITION, position);

          // Save the current player state and play track index

          if (playlist != null)
          {
            // The player state name and the current index are stored next to the scroll position.
            // commit writes them synchronously.
            editor.putString(SHARED_PREF_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(SHARED_PREF_PLAY_TRACK, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private void refreshList()
  {
    // Creates the adapter the first time and later only swaps in the current playlist, then
    // scrolls to the saved row. Callers include onCreate and the manager receiver, so the list may
    // still be null here.
    if (recyclerView == null)
      return;

    // Create the adapter or replace the old adapter data.

    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368811));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Restore the scroll position.

    restoreListPosition();

    // A pending auto-play fires only when the service is stopped, or paused on another list. The
    // request is consumed either way, so it runs at most once.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        // Example: autoPlayTrack 3 with the service paused on another list plays track 3. A
        // service already playing leaves it unplayed.
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(autoPlayTrack);

        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(0);

        autoPlayPending = false;
      }
    }
  }

  /**
   * The playlist cursor is moved even when nothing can play. The item is looked up through the
   * adapter, and playback starts only when both the item and the service exist.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev391844.app835828.extra.TRACK_INDEX", index);
      startService(intent);

      // Clearing titleView makes updateSeekBar take the title from the service, because its title
      // check passes when no view is cached.
      titleView = null;

      // When not bound, the same play intent is used to bind, and the connection callback
      // refreshes the controls instead of updateSeekBar here.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updateSeekBar();
    }
  }

  /**
   * Asks the manager to load Audio368811_playlist.json if it is no older than maxAgeMillis. The
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.action.LOAD",
              null, this, Audio368811_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio368811_playlist.json");
    intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // loadShuffleMode returns the stored mode, or SEQUENTIAL when none is stored. The playlist and
    // service are asked only when it returns null.
    Playlist.ShuffleMode mode = loadShuffleMode();

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadRepeatMode();

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  private SharedPreferences getPrefs()
  {
    // Shuffle and repeat modes live in this named file. List position and player state go to the
    // activity's getPreferences file.
    return getSharedPreferences("com.mivorio.dev391844.app835828.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHARED_PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

    return mode;
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString(SHARED_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

    return mode;
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev391844.app835828.Audio368811.PlaylistManager.action.SAVE",
              null, this, Audio368811_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", "Audio368811_playlist.json");
    // The playlist reaches the manager through Audio368811_PlaylistManager.setPlaylist; the intent
    // carries only the file name.
    Audio368811_PlaylistManager.setPlaylist(playlist);

    startService(intent);
  }

  // Shows the track info dialog for the given item and stream metadata

  void showTrackInfo(final AudioItem pending, final DownloadResult result)
  {
    // Pending state is cleared at once, so a later cancel of the progress dialog finds no task.
    pendingTask = null;
    pendingItem = null;

    if (handler != null)
    {
      // The dialogs are changed through handler, which was created with the activity. The progress
      // dialog is removed, the fields are filled, the old info dialog is dropped, and the new one
      // is shown.
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);

          fillTrackInfo(pending, result);
          prepareTrackInfoDialog();
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(pending.uri);
        }
      });
    }
  }

  /**
   * The info lookup is over: no task runs and no item waits for it.
   */
  void clearPendingTrackInfo()
  {
    pendingTask = null;
    pendingItem = null;
  }

  /**
   * The previous info dialog goes, so the next one is built afresh and opens scrolled to its top.
   */
  void prepareTrackInfoDialog()
  {
    removeDialog(2);
    trackInfoScrollY = 0;
  }

  // Fills in the track info fields from the item and its stream metadata

  private void fillTrackInfo(AudioItem item, DownloadResult result)
  {
    String shoutcast;

    // With metadata, the title becomes the item title, a blank line, then the stream title; for
    // example "Show", blank line, "Song". A five-line block follows: online or offline (status 0
    // is offline), current and unique listeners, peak, maximum and bitrate.
    if (result != null && result != DownloadResult.empty())
    {
      String separator = System.getProperty("line.separator");

      trackInfoTitle = result.getTitle().length() > 0 ? item.title + separator + separator + result.getTitle() : item.title;

      shoutcast = new StringBuilder()
              .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
              .append(separator)
              .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
              .append(separator)
              .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
              .append(separator)
              .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
              .append(separator)
              .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
              .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    // Artist, album and year are always blank here, so onPrepareDialog hides those sections, and
    // the description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean isNewBadHtml(String uri)
  {
    // Example: when lastBadHtml is "u1", "u1" returns false and "u2" returns true. A null URI
    // always returns false.
    return uri != null && !uri.equals(lastBadHtml);
  }

  private void resetSeekBarDisplay()
  {
    // The bar is looked up again if onStop dropped it, so the reset still works afterwards.
    if (seekBar == null)
      seekBar = findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTime("0:00");
  }

  /**
   * Re-finds the bar on every call. If the service is not playing this list, every control resets
   * to idle. Otherwise the bar is enabled; once the service is prepared, the maximum, title,
   * position and duration are set, and progressUpdater runs while playing. A new seek listener is
   * installed on each call.
   */
  private void updateSeekBar()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService == null || !isPlayingCurrent())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));

        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        // We have a service connection and it is playing our list.

        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when no view is cached or the status is empty or the
          // placeholder, so a title set from a broadcast stays.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          int pos = audioService.getCurrentPosition();
          String s;

          if (pos != -1)
          {
            seekBar.setProgress(pos);
            s = TimeFormatter.format(pos);
          }
          else
          {
            seekBar.setProgress(0);
            s = "0:00";
          }

          setCurrentTime(s);

          int dur = audioService.getDuration();

          // A duration of -1 shows "0:00".
          if (dur != -1)
            s = TimeFormatter.format(dur);
          else
            s = "0:00";

          setTotalTime(s);

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromuser)
          {
            // Seek only when the user moved the slider.

            if (fromuser && audioService != null)
            {
              // The service seeks only when it is still on this list, but the label follows the
              // slider either way.
              if (isPlayingCurrent())
                audioService.seekTo(progress);

              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar1)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar1)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Exactly one button is visible: pause while this list plays, play in every other case.
    boolean playCurrentList = playing && isPlayingCurrent();

    if (playButton == null)
      playButton = findViewById(R.id.play);

    if (playButton != null)
    {
      if (playCurrentList)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);

    if (pauseButton != null)
    {
      if (playCurrentList)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private void setTrackTitle(String s)
  {
    // statusText is kept even when no view exists, so onSaveInstanceState still saves the last
    // title.
    statusText = s;

    if (titleView == null)
      titleView = findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setText(s);
  }

  private void setCurrentTime(String s)
  {
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(s);
  }

  private void setTotalTime(String s)
  {
    if (totalTimeView == null)
      totalTimeView = findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(s);
  }

  private void stopBlink()
  {
    // Without a time view there is nothing to reset, and the blinker keeps running.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setRefreshIndicatorVisible()
  {
    boolean pending;

    // Example: called before the menu exists, progressRunning becomes true and onCreateOptionsMenu
    // expands the item later. Called afterwards, the item's action view expands at once and the
    // flag stays false.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;             // show it once the menu item is ready
    }

    progressRunning = pending;
  }

  private void hideRefreshIndicator()
  {
    // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not show
    // the indicator.
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);

    progressRunning = false;
  }

  private boolean isPlayingCurrent()
  {
    // The lists are compared with isSamePlaylist, so a separate instance of the same list also
    // counts as current.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = findViewById(R.id.indicator_shuffle);

    if (button != null)
    {
      int color = tintColor;

      // SHUFFLE keeps the current drawable in iconColor, and any other mode sets the plain shuffle
      // drawable in tintColor.
      switch(mode)
      {
        case SHUFFLE:
        {
          color = iconColor;
          break;
        }

        case SEQUENTIAL:
        default:
        {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          break;
        }
      }

      // Tint the image for the theme

      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView image = findViewById(R.id.indicator_repeat);

    if (image != null)
    {
      int color = tintColor;

      // ONE_TRACK and ALL_TRACKS use iconColor, with the repeat-one and repeat drawables. OFF uses
      // the repeat drawable in tintColor.
      switch(mode)
      {
        case ALL_TRACKS:
        {
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = iconColor;
          break;
        }

        case ONE_TRACK:
        {
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = iconColor;
          break;
        }

        case OFF:
        default:
        {
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        }
      }

      // Tint the image for the theme

      image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String prompt)
  {
    // The mode is set on this list, and the list is reshuffled when shuffle turns on.
    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // Apply the mode to the service's playlist too.

    Playlist list = null;

    if (audioService != null)
      list = audioService.getPlaylist();

    if (list != null)
    {
      list.shuffleMode = mode;

      // The service's list is reshuffled only when its order differs from this list's. Example:
      // when the service holds this same instance, it was shuffled just above, its order matches,
      // and no second shuffle happens.
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean sameOrder = false;

        if (playlist != null)
          sameOrder = list.hasSameOrder(playlist);

        if (!sameOrder)
          list.shuffle();
      }
    }

    updateShuffleIcon(mode);

    // The mode is persisted, so getShuffleMode returns it from now on, including in later
    // sessions.
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString(SHARED_PREF_PLAYLIST_MODE, mode.name());
        edit.commit();
      }
    }

    if (prompt != null && prompt.length() > 0)
      showToast(prompt);
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String prompt)
  {
    // Repeat is set through the service and on this list, then persisted and announced like
    // shuffle.
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString(SHARED_PREF_REPEAT_MODE, mode.name());
        edit.commit();
      }
    }

    if (prompt != null && prompt.length() > 0)
      showToast(prompt);
  }

  private void showToast(String s)
  {
    // Null or empty messages are ignored, which also covers a cache error broadcast without a
    // message.
    if (s == null || s.length() == 0)
      return;

    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

    if (toast != null)
    {
      toast.setText(s);
      toast.show();
    }
  }

  /**
   * Mode 1 is ringtone, 2 notification sound and 4 alarm sound, as getSoundTypeName maps them. In
   * order, it checks for mounted storage, a playlist, a valid row, a track that is not live, and a
   * phone for ringtones; it then starts SetRingtoneService with the item, its folder and the mode.
   */
  private void setTrackAsSound(int position, int mode)
  {
    if (!isStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
    }
    else if (playlist != null)
    {
      AudioItem audioItem = null;

      if (playlist.isValidIndex(position))
        audioItem = playlist.getItem(position);

      if (audioItem != null)
      {
        if (audioItem.type.isLiveStream())
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
        }
        else if (!hasPhoneService() && mode == 1)
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev391844.app835828.SetRingtoneService.RINGTONE_TYPE", mode);

          startService(intent);
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int mode)
  {
    int res;

    switch (mode)
    {
      case 1:
        res = R.string.ringtone;
        break;

      case 2:
        res = R.string.notification_sound;
        break;

      case 4:
        res = R.string.alarm_sound;
        break;

      default:
        // Any mode other than 1, 2 or 4 throws, so callers must translate action code 3 to mode 4
        // first.
        throw new IllegalArgumentException("Invalid type: " + mode);
    }

    return getString(res);
  }

  // Request pending while a permission is being asked for

  private int pendingRequestCode = -1;
  /**
   * pendingRequestCode holds an action code from 1 to 3 and pendingRequestArg a row index. Both
   * are -1 when nothing waits, and they carry the request across the settings screen and the
   * permission prompt.
   */
  private int pendingRequestArg = -1;

  /**
   * Records the request, then asks for storage permission when it is missing, either after a
   * rationale dialog or directly. The answer comes back through onRequestPermissionsResult with
   * the code as request code. With the permission already granted, code 1→1, 2→2 and 3→4 becomes
   * the sound mode, and the request is cleared.
   */
  private void requestTrackPermission(int code, int itemId)
  {
    pendingRequestCode = code;
    pendingRequestArg = itemId;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                              switch (which)
                              {
                                case DialogInterface.BUTTON_POSITIVE:
                                  // The request code is read from pendingRequestCode when OK is
                                  // pressed, which is the code this call recorded.
                                  ActivityCompat.requestPermissions(Audio368811.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                  break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  pendingRequestCode = -1;
                                  pendingRequestArg = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                              pendingRequestCode = -1;
                              pendingRequestArg = -1;
                            }
                          });
      }
      else
      {
        // No explanation needed, we can request the permission.

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
      }

      return;
    }

    switch (code)
    {
      case 1:
        setTrackAsSound(itemId, 1);
        break;

      case 2:
        setTrackAsSound(itemId, 2);
        break;

      case 3:
        setTrackAsSound(itemId, 4);
        break;

      default:
        break;
    }

    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Records the request and asks for confirmation. OK opens the system write-settings screen for
   * this package, and onActivityResult continues from REQUEST_CODE_SETTINGS. Cancel or dismissal
   * clears the pending request.
   */
  private void requestSettingsPermission(int code, int itemId)
  {
    // Request the write-settings permission for the package

    pendingRequestCode = code;
    pendingRequestArg = itemId;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          switch (which)
                          {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                              Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              settings.setData(Uri.parse("package:com.mivorio.dev391844.app835828"));
                              startActivityForResult(settings, REQUEST_CODE_SETTINGS);
                              break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              pendingRequestCode = -1;
                              pendingRequestArg = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener()
                      {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                          pendingRequestCode = -1;
                          pendingRequestArg = -1;
                        }
                      });
  }

  /**
   * The same listener serves both buttons and tells them apart by the which value.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  private boolean canWriteSettings()
  {
    // Below API 23 (Build.VERSION_CODES.M) writing settings needs no runtime grant, so this is
    // true.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  private boolean hasPhoneService()
  {
    // The device can take calls unless it reports no phone type.

    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * These flags gate the matching context menu entries and their handlers, and showShareMenu also
   * gates the toolbar share item.
   */
  private boolean showRingtoneOption = true;         // set to false to remove the option
  private boolean showNotificationOption = true;    // set to false to remove the option
  private boolean showAlarmOption = true;           // set to false to remove the option
  private boolean showShareOption = true;           // set to false to remove the option
  private boolean showShareMenu = true;             // set to false to remove the share menu item

  private static String getEventName()
  {
    // With RADIOTILE_TAG "Audio" this returns "audio_event".
    return RADIOTILE_TAG.toLowerCase() + "_event";
  }

  /**
   * Builds "title (artist, album, year)" from whichever of the three are present, then appends the
   * URI when shareable; the result is wrapped in the listening_to string. Example: title "T",
   * album "B", year "Y" gives "T (B, Y)". Without a title the URI, or an empty string, is used.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";

    if (item != null)
    {
      String name = item.title;
      if (name != null && name.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear)
        {
          name += " (";

          if (hasArtist)
          {
            name += artist;

            if (hasAlbum)
              name += ", " + album;

            if (hasYear)
              name += ", " + year;
          }
          else if (hasAlbum)
          {
            name += album;

            if (hasYear)
              name += ", " + year;
          }
          else if (hasYear)
          {
            name += year;
          }

          name += ")";
        }

        if (item.hasShareableUri())
        {
          if (name.length() > 0)
            name += " ";

          name += item.uri;
        }

        text = name;
      }
      else
      {
        // Without a title, use the URI.

        String uriText = item.uri;
        if (uriText != null && uriText.length() > 0)
          text = item.uri;
      }
    }

    return getString(R.string.listening_to, text);
  }

  // ==================== member data ====================

  private static boolean isStorageMounted()
  {
    // Only MEDIA_MOUNTED counts, so read-only or absent external storage makes setTrackAsSound
    // refuse.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks the configuration-change path; onPause sets it back to false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private boolean retainingInstance;

  /**
   * Keys in the activity's getPreferences file, written by saveListPosition.
   */
  private static final String SHARED_PREF_LIST_POSITION = "listIndex";
  private static final String SHARED_PREF_PLAYER_STATE = "playerState";
  private static final String SHARED_PREF_PLAY_TRACK = "currentTrack";

  /**
   * Keys in the getPrefs file, written by setShuffleMode and setRepeatMode.
   */
  private static final String SHARED_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Bundle keys used between onSaveInstanceState and onCreate.
   */
  private static final String ARG_STATUS_TEXT = "StatusText";
  private static final String ARG_START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
  private static final String ARG_REFRESH_NEEDED = "NeedRefreshAction";
  private static final String ARG_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

  private static final String RADIOTILE_TAG = "Audio";

  /**
   * Request code that tells onActivityResult the write-settings screen has returned.
   */
  private static final int REQUEST_CODE_SETTINGS = 50;

  private int displayRotation = -1;       // set when we are created
  /**
   * Views are looked up lazily by their setters. onStop clears titleView and seekBar so they are
   * found again.
   */
  private TextView currentTimeView;     // position
  private TextView totalTimeView;       // duration
  private TextView titleView;      // track and status text
  private ImageButton playButton;
  private ImageButton pauseButton;

  private SeekBar seekBar;              // show track progress or reset
  /**
   * Set when the service connects and cleared only in onDestroy. isPlayingCurrent and most
   * handlers check it for null.
   */
  private AudioService audioService;    // allows access to service methods

  private boolean serviceBound = false; // true when we are bound to the service
  /**
   * Set when a bind is requested and cleared together with serviceBound in onStop, so onStart does
   * not bind twice.
   */
  private boolean serviceBinding = false;
  private AudioCacheService audioCacheService; // allows access to service methods

  private boolean cacheServiceBound;    // true when we are bound to the cache service
  private AudioCacheController pendingCacheInfo;

  /**
   * Icon colours, replaced by applyThemeColors during onCreate and again when the toolbar swatch
   * arrives.
   */
  private int iconColor = -536870913;
  private int tintColor = -536870913;
  int themeColor = -1;

  /**
   * Flipped by each blinker run to alternate the current-time label.
   */
  private boolean blinkVisible = false; // toggled to show/hide the current time

  /**
   * The running CacheSyncTask. syncCache replaces it, and onStop cancels it.
   */
  private CacheSyncTask metadataTask;

  /**
   * Created with the activity, so posted runnables run on the thread the activity was built on,
   * the main thread.
   */
  private final Handler handler = new Handler();

  // Starts a fresh cache sync, cancelling one that is still running

  private void syncCache()
  {
    // cancel(true) ends the old loop between items, and its onPostExecute sees isCancelled and
    // skips the redraw. owner is set before execute because doInBackground reads it.
    if (metadataTask != null)
      metadataTask.cancel(true);

    metadataTask = new CacheSyncTask();
    metadataTask.owner = this;
    metadataTask.execute();
  }

  // Brings the cache state of all items in the playlist up to date in the
  // background and refreshes the list if anything changed.

  final class CacheSyncTask extends AsyncTask
  {
    /**
     * The activity whose playlist and services are read. It is set by syncCache before execute.
     */
    Audio368811 owner;

    //==================== local class operations ====================

    private boolean isCachedOnDisk(String uri)
    {
      // False when the cache service is unbound or the name is null or empty. Callers pass the
      // cache entry's file name, which getFilePath resolves to a path.
      return owner.audioCacheService != null && uri != null && uri.length() > 0 &&
              new File(owner.audioCacheService.getFilePath(uri)).exists();
    }

    //==================== AsyncTask ====================

    @Override
    protected void onCancelled()
    {
    }

    /**
     * Runs off the main thread and reads the activity's playlist and services once, at the start,
     * as onStop may clear them while the loop runs. Returns Boolean true when any cache entry
     * changed, so onPostExecute redraws the list. The cancellation check stops the loop between
     * items.
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
      Playlist playlist = owner.playlist;
      AudioCacheService audioCacheService = owner.audioCacheService;
      AudioService audioService = owner.audioService;

      if (playlist == null || audioCacheService == null)
      {
        // With no list or no cache service, it reports no change, so the rows are not redrawn.
        return false;
      }

      // Storage and download availability are read once, and every item is judged against that
      // same snapshot.
      final boolean storageAvailable = DeviceState.isStorageAvailable();
      final boolean downloadAllowed = DeviceState.isDownloadAllowed();

      boolean updated = false;

      // With no playback service, only the downloaded flag is reconciled with the disk. A set flag
      // whose file is gone (or storage unavailable) is cleared. A DOWNLOADED state without the
      // flag gets the flag if the file exists, or drops to NONE otherwise.
      if (audioService == null)
      {
        // There is nothing playing so only check the saved files

        int i = 0;
        for (int n = playlist.size(); i < n && !isCancelled(); ++i)
        {
          AudioItem item = playlist.getItem(i);

          if (item != null)
          {
            final String uri = item.uri;

            if (audioCacheService.isInCache(uri))
            {
              CacheItem cacheItem = audioCacheService.getItem(uri);

              if (cacheItem.downloaded)
              {
                if (!storageAvailable || !isCachedOnDisk(cacheItem.fileName))
                {
                  audioCacheService.setFlag(uri, false);
                  updated = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (storageAvailable && isCachedOnDisk(cacheItem.fileName))
                {
                  audioCacheService.setFlag(uri, true);
                }
                else
                {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }

                updated = true;
              }
            }
          }
        }
      }
      else
      {
        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // AudioItem.empty() stands in when the service plays another list, so isSameTrack always
        // gets an item.
        AudioItem playingItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();    // just so it's not null

        int i = 0;

        for (int n = playlist.size(); i < n && !isCancelled(); ++i)
        {
          AudioItem item = playlist.getItem(i);

          if (item != null)
          {
            String uri = item.uri;
            boolean isPlayingItem = item.isSameTrack(playingItem);

            if (audioCacheService.isInCache(uri))
            {
              CacheItem cacheItem = audioCacheService.getItem(uri);

              if (cacheItem.downloaded)
              {
                // Clear the saved flag if the file is no longer in the cache.

                if (!storageAvailable || !isCachedOnDisk(cacheItem.fileName))
                {
                  audioCacheService.setFlag(uri, false);
                  updated = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (storageAvailable && isCachedOnDisk(cacheItem.fileName))
                {
                  // It's still there, so set the saved flag

                  audioCacheService.setFlag(uri, true);
                }
                else
                {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }

                updated = true;
              }

              CacheItem.CacheState cacheState = cacheItem.state;
              // A QUEUED item is queued for download again only while a download may run. PLAYING
              // or STREAMING left on an item the service is not playing becomes STOPPED.
              if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
              {
                if (item.isCacheable() && !item.type.isLiveStream())
                  audioCacheService.queueDownload(item.uri);
              }
              else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
              {
                if (!currentPlaylist || !isPlayingItem)
                {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
            }

            // Mark the item that the service is playing or has paused.

            if (currentPlaylist && isPlayingItem)
            {
              if (audioService.isPlaying())
              {
                // isStreaming picks STREAMING over PLAYING. A service that is neither playing nor
                // paused leaves the row's status as it was.
                audioCacheService.setStatus(uri, audioService.isStreaming() ?
                                                   CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                updated = true;
              }
              else if (audioService.isPaused())
              {
                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                updated = true;
              }
            }
          }
        }
      }

      return updated;
    }

    /**
     * Redraws only when the task was not cancelled and some entry changed. The result is cast from
     * Object because the task is a raw AsyncTask.
     */
    @Override
    protected void onPostExecute(Object param)
    {
      Boolean updated = (Boolean) param;

      if (!isCancelled())
      {
        if (updated && owner.recyclerView != null)
        {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
