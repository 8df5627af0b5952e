/*
 * Reads the tags of one packaged audio asset on a worker thread and passes a TrackInfo, or null
 * when the data can't be read, to the callback on the main thread. The task owns the descriptor it
 * is given.
 */
package com.mivorio.dev391844.app835828;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track; execute(getAssets().openFd(path)). The descriptor is
 * closed when the tags have been read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
  private final TrackInfoCallback callback;

  AssetInfoTask(TrackInfoCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... params)
  {
    // Only the first descriptor is read, so execute must be given at least one.
    AssetFileDescriptor afd = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    try
    {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return TrackInfo.from(retriever);
    }
    catch (RuntimeException e)                          // not a media file the retriever can read
    {
      return null;
    }
    finally
    {
      try
      {
        // The retriever is released and the descriptor closed on success and on failure alike, and
        // an IOException from closing doesn't replace the result already chosen.
        retriever.release();
        afd.close();
      }
      catch (IOException e)
      {
        // nothing left to do with either
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    callback.onTrackInfo(info);
  }
}
