/*
 * Removes dialog 3, then shows a long toast with the unable-to-get-track-info message, using audio
 * as the Context.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class Audio371036ErrorToastTask implements Runnable
{
  private final Audio371036 audio;
  
  Audio371036ErrorToastTask(Audio371036 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3 first.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
