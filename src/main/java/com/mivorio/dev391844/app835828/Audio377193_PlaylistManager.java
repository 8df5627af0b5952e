/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents. The first three run
 * one at a time on the worker thread, while CANCEL is acted on as soon as it arrives, on the main
 * thread, by flagging the service and cancelling the running loader or expander. Each step records
 * a status both in a field and in private shared preferences, so other components can poll it
 * through the static query methods. The loaded or expanded playlist is kept in a static field that
 * later EXPAND and SAVE requests work from.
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

import com.mivorio.dev391844.app835828.Playlist.PlaylistExpander;
import com.mivorio.dev391844.app835828.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377193_PlaylistManager extends IntentService
{
  /**
   * Mirrors the value last written to preferences by setStatus; broadcasts read this field, so
   * setStatus must run before any broadcast that reports the status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
   */
  private volatile boolean        cancelled;

  /**
   * Holds whichever loader ran last, whether it was loading or saving, so that cancellation and
   * onDestroy can reach it from another thread.
   */
  private volatile PlaylistLoader   playlistLoader;

  private volatile PlaylistExpander playlistExpander;

  private LocalBroadcastManager broadcaster;

  /**
   * Static, so it outlives one service instance and is shared by every request that follows.
   */
  private static Playlist currentPlaylist;

  public static String getActionPrefix()
  {
    return "com.mivorio.dev391844.app835828.Audio377193.PlaylistManager.";
  }

  public Audio377193_PlaylistManager()
  {
    super("Audio377193_PlaylistManager");
  }

  static Intent buildLoadIntent(final Context context, final String file)
  {
    // A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist that
    // loads is accepted.
    final Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio377193_PlaylistManager.class);
    result.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", file);
    result.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return result;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    final SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev391844.app835828.Audio377193.PlaylistManager", Context.MODE_PRIVATE);

    // With no stored value, for example before any request has run, UNKNOWN is returned.
    if (settings != null && settings.contains("STATUS"))
    {
      result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);

    // EXPANDING counts as loading too, so a caller waiting for a load keeps waiting while the
    // loaded playlist is being expanded.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the playlist only when it loaded without cancellation or failure and is not stale. If
   * the loader was cancelled or failed, no status is set here and the caller's LOADING status
   * stays in place.
   */
  private Playlist loadPlaylist(final String file, long maxAgeMillisecs)
  {
    Playlist result = null;

    playlistLoader = new PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // The time is taken before loading starts, so a slow load does not add to the measured
        // age.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, file);
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
        {
          // a saved playlist older than maxAgeMillisecs, or dated in the future, counts as stale
          final long age = now - playlistLoader.timestamp;
          // Staleness is checked only when maxAgeMillisecs is positive. For example, with one day
          // (86400000 ms) and a saved timestamp two days old, age is 172800000, which exceeds the
          // limit, so the result is STALE and null is returned. A timestamp one second in the
          // future gives age -1000, which is also stale.
          if (!(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)))
          {
            result = playlistLoader.getPlaylist();
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller stores it in
            // currentPlaylist and sends its broadcast.
            AudioService.onPlaylistLoaded(result);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is not cancelled when the service is destroyed, so a save in
    // progress is left to complete.
    if (status != PlaylistStatus.SAVING && playlistLoader != null)
    {
      if ((playlistLoader.isPending() || playlistLoader.isRunning()))
      {
        playlistLoader.state = PlaylistLoader.State.CANCELLED;
      }
    }

    if (playlistExpander != null)
    {
      if ((playlistExpander.isPending() || playlistExpander.isRunning()))
      {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    // IntentService delivers intents here one at a time on its worker thread, so two LOAD, EXPAND
    // or SAVE requests never overlap.
    if (intent != null)
    {
      final String action = intent.getAction();

      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String file = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age defaults to one day; buildLoadIntent always passes 0
        // instead.
        final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (file == null || "".equals(file))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(file, null);
          return;
        }

        Playlist newPlaylist = loadPlaylist(file, maxAgeMillisecs);

        // Cancellation is checked after loading returns, so a playlist loaded just before CANCEL
        // arrived is thrown away and not published.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(file, null);
          return;
        }

        if (newPlaylist == null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status sent here was set inside loadPlaylist, for example STALE or NOT_FOUND.
          broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", file);
          broadcaster.sendBroadcast(broadcastIntent);
          return;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced only on success, so an EXPAND or SAVE that follows a failed
        // load still works on the previous playlist.
        currentPlaylist = newPlaylist;
        broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", file);
        broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
        broadcaster.sendBroadcast(broadcastIntent);

        return;
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          final String id = playlist.id;

          // Resource ids default to 0 when the sender leaves them out.
          final int filesArrayResId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; it is then rejected in savePlaylist, which reports
          // ERROR_SAVING.
          final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist expandedPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          }
          else if (playlist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              playlistExpander = new PlaylistExpander(playlist.id, playlist.name);

              if (playlistExpander != null)
              {
                final String[] files = resources.getStringArray(filesArrayResId);
                final String[] titles = resources.getStringArray(titlesArrayResId);
                final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation of the expander takes priority over its result, so an expanded playlist
          // built after cancel is dropped.
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one before any save, so the save below and
            // any later SAVE request write the expanded version.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
            return;
          }

          if (saveAfter)
          {
            savePlaylist(expandedPlaylist, filename);
          }

          return;
        }

        // Reached only when no playlist has been loaded yet, so the error carries neither a
        // filename nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever playlist is current; if nothing has loaded, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        return;
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, which lets CANCEL interrupt work that is
   * already running on the worker thread instead of waiting behind it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        cancelled = true;
        if (playlistLoader != null)
        {
          playlistLoader.state = PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }

        this.stopSelf();
      }
    }

    // Every intent, CANCEL included, is still passed to the superclass so IntentService queues it
    // and manages its start ids.
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastError(final String filename, final String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The extra carries the status already set by the failing step, letting receivers tell kinds
    // of failure apart.
    broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private void savePlaylist(final Playlist newPlaylist, final String filename)
  {
    if (newPlaylist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // The saver replaces the loader field, which makes it the object that cancellation and
    // onDestroy act on during the save.
    playlistLoader = new PlaylistLoader(newPlaylist);
    if (playlistLoader == null)
    {
      return;
    }

    try
    {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (final IOException ioe)
    {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(final PlaylistStatus s)
  {
    status = s;
    // Writing to preferences as well as the field lets the static getStatus answer for callers
    // that hold no reference to the service.
    saveStatus("STATUS", s);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev391844.app835828.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private void saveStatus(final String key, final PlaylistStatus s)
  {
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev391844.app835828.Audio377193.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor ed = settings.edit();
      if (ed != null)
      {
        ed.putString(key, s.name());
        // commit writes synchronously, so the status is stored before the worker thread goes on to
        // broadcast it.
        ed.commit();
      }
    }
  }
}
