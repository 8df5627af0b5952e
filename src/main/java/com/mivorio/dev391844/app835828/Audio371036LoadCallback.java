package com.mivorio.dev391844.app835828;

final class Audio371036LoadCallback implements StreamMetadataTask.LoadCallback
{
  private final Audio371036 audio;
  private final AudioItem item;
  
  Audio371036LoadCallback(Audio371036 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(DownloadResult r)
  {
    audio.showTrackInfo(item, r);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 record the stream; other error codes are dropped here.
    if (code == -3 || code == -1)
      audio.lastBadHtml = uri;
  }
}
