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
    // Closes dialog 3 before dialog 2 is shown. A null result blanks artist, album and summary so
    // the previous track's values do not remain.
    audio.removeDialog(3);
    audio.releaseTrackInfoRequest();
    audio.trackTitle = item.title;
    if (r != null)
    {
      audio.trackArtist = r.artist;
      audio.trackAlbum = r.album;
      audio.trackSummary = r.summary;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackSummary = "";
    }
    // The comment is always cleared, whatever the result.
    audio.trackComment = "";
    audio.trackDescription = item.description;
    audio.updateTrackInfoViews();
    audio.trackInfoShown = true;
    audio.removeTrackInfoDialog();
    audio.showDialog(2);
  }
}
