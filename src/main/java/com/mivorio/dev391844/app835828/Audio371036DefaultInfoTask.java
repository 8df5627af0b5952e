/*
 * Fills the Audio371036 track info fields using only the item's title and description and blanks
 * the rest. It then removes dialog 3, prepares the dialog, and shows dialog 2 with
 * showingTrackInfo set.
 */
package com.mivorio.dev391844.app835828;

final class Audio371036DefaultInfoTask implements Runnable
{
  private final Audio371036 audio;
  private final AudioItem item;
  
  Audio371036DefaultInfoTask(Audio371036 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearPendingTrackInfo();
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
