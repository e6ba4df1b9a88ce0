/*
 * Replaces dialog 3 with a long toast saying that the track info could not be obtained.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Podcast30473$18
  implements Runnable
{

  Podcast30473$18(Podcast30473 podcast30473)
  {
    owner = podcast30473;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Podcast30473 owner;
}
