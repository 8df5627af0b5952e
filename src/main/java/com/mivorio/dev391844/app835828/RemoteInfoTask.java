/*
 * Reads a remote track's tags on a background thread and hands a TrackInfo, or null when the
 * source can't be read, to the callback on the main thread.
 */
package com.mivorio.dev391844.app835828;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track; execute(url).
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo>
{
  private final TrackInfoCallback callback;

  RemoteInfoTask(TrackInfoCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... params)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    try
    {
      // The empty header map means no extra request headers are sent.
      retriever.setDataSource(params[0], new HashMap<String, String>());
      return TrackInfo.from(retriever);
    }
    catch (RuntimeException e)                          // unreachable, or not a media file
    {
      return null;
    }
    finally
    {
      try
      {
        // This runs on every path, even after a return, so the retriever's native resources are
        // freed whether or not the tags were read.
        retriever.release();
      }
      catch (IOException e)
      {
        // nothing left to do with it
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    callback.onTrackInfo(info);
  }
}
