/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio47251$19
  implements Runnable
{
  final Audio47251 audio;

  Audio47251$19(Audio47251 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
