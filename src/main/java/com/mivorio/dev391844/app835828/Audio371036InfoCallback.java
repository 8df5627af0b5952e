package com.mivorio.dev391844.app835828;

final class Audio371036InfoCallback implements TrackInfoCallback
{
  private final Audio371036 audio;
  private final AudioItem item;
  
  Audio371036InfoCallback(Audio371036 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo r)
  {
    // Closes dialog 3 before dialog 2 is shown. A null result blanks artist, album and year so
    // the previous track's values do not remain.
    audio.removeDialog(3);
    audio.clearPendingTrackInfo();
    audio.trackInfoTitle = item.title;
    if (r != null)
    {
      audio.trackInfoArtist = r.artist;
      audio.trackInfoAlbum = r.album;
      audio.trackInfoYear = r.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The stream section is always cleared, whatever the result.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
