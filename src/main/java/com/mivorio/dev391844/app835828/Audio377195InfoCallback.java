/*
 * Callback that completes a track info lookup for Audio377195 and one AudioItem. Title and
 * description come from the item. Artist, album and year come from the TrackInfo, or are blank
 * when it is null. Then showingTrackInfo is set and the dialog is prepared and shown as dialog 2.
 */
package com.mivorio.dev391844.app835828;

final class Audio377195InfoCallback
  implements TrackInfoCallback
{
  final Audio377195 activity;
  final AudioItem item;

  Audio377195InfoCallback(Audio377195 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    // The pending lookup is cleared before any field is written.
    this.activity.clearPendingTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    // All track info fields are set before showDialog(2) is called.
    this.activity.showDialog(2);
  }
}
