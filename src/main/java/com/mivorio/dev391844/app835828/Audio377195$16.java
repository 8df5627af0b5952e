package com.mivorio.dev391844.app835828;

final class Audio377195$16
  implements Downloader.LoadCallback
{
  final Audio377195 activity;
  final AudioItem item;

  Audio377195$16(Audio377195 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(AudioResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned html as lastBadHtml. Other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1))
    {
      this.activity.lastBadHtml = html;
    }
  }
}
