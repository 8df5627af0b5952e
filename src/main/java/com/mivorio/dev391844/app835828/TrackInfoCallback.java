package com.mivorio.dev391844.app835828;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
interface TrackInfoCallback
{
  /**
   * @param info the file's tags, or null when the file could not be read
   */
  void onTrackInfo(TrackInfo info);
}
