/*
 * Forwards a StreamMetadataTask load for one item to Audio377195: a result goes to showTrackInfo
 * with the item fixed at construction, and error codes -3 and -1 leave the error text in the
 * activity's lastBadHtml.
 */
package com.mivorio.dev391844.app835828;

final class Audio377195LoadCallback
  implements StreamMetadataTask.LoadCallback
{
  final Audio377195 activity;
  final AudioItem item;

  Audio377195LoadCallback(Audio377195 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(DownloadResult result)
  {
    // The item comes from the constructor, so the result needs to carry no identity of its own.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only a page that is not a stats page (-3) or a failed read (-1) keeps the stream's uri as
    // lastBadHtml. Other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1))
    {
      this.activity.lastBadHtml = html;
    }
  }
}
