/*
 * Runnable for Audio377195 that shows dialog 2 without looked-up metadata. Dialog 3 is closed, the
 * pending lookup is cleared and the dialog is prepared before the fields are written. Title and
 * description then come from the AudioItem, showingTrackInfo is set and dialog 2 is shown.
 */
package com.mivorio.dev391844.app835828;

final class Audio377195DefaultInfoTask
  implements Runnable
{
  final Audio377195 activity;
  final AudioItem item;

  Audio377195DefaultInfoTask(Audio377195 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's title and description. Every other field is blanked so
    // earlier values do not remain.
    this.activity.removeDialog(3);
    this.activity.clearPendingTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
