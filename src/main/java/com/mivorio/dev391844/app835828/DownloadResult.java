/*
 * Carries one reading of a stream server's statistics in final fields set once in the constructor.
 * empty() returns a single shared all-zero instance with an empty title, and callers tell it apart
 * by identity.
 */
package com.mivorio.dev391844.app835828;

/**
 * A live stream's server statistics, from its SHOUTcast v1 stats page (7.html).
 */
final class DownloadResult
{
  /** Stands for "no statistics"; the screens compare it by reference. */
  private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  final int status;                                     // streamstatus: 0 = offline
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;                                    // kbit/s
  private final String title;                          // the song now playing, never null

  DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String title)
  {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    // The title is stored as given, so it stays non-null only if callers pass a non-null string.
    this.title = title;
  }

  static DownloadResult empty()
  {
    return EMPTY;
  }

  /**
   * The song now playing; empty when the server names none.
   */
  String getTitle()
  {
    return title;
  }
}
