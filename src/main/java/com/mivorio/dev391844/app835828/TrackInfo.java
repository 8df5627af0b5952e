/*
 * An immutable holder for four tags. from reads them from a retriever that the caller has already
 * pointed at a file and still owns.
 */
package com.mivorio.dev391844.app835828;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; each is null when the file has no such tag.
 */
final class TrackInfo
{
  final String title;
  final String artist;
  final String album;
  final String year;

  TrackInfo(String title, String artist, String album, String year)
  {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /**
   * Reads the tags from a retriever whose data source is set. Without a year tag, the year is
   * the first 4 characters of the date tag ("20080101T000000.000Z" gives "2008").
   */
  static TrackInfo from(MediaMetadataRetriever retriever)
  {
    // The date tag is read only when the year tag is missing.
    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

    if (year == null)
    {
      String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

      // A date shorter than 4 characters leaves the year null rather than giving part of a year.
      if (date != null && date.length() >= 4)
        year = date.substring(0, 4);
    }

    // Missing title, artist or album tags stay null, as extractMetadata returns them.
    return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            year);
  }
}
