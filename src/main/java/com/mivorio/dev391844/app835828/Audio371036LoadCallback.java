package com.mivorio.dev391844.app835828;

final class Audio371036LoadCallback implements AudioLoader.LoadCallback
{
  private final Audio371036 audio;
  private final AudioItem item;
  
  Audio371036LoadCallback(Audio371036 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(AudioResult r)
  {
    audio.onAudioLoaded(item, r);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; other error codes are dropped here.
    if (code == -3 || code == -1)
      audio.errorMessage = message;
  }
}
