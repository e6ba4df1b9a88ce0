/*
 * Closes dialog 3 of the Audio48313 activity and shows a long toast with the
 * unable_to_get_track_info string in its place.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio48313ErrorTask implements Runnable
{
  final Audio48313 outer;

  Audio48313ErrorTask(Audio48313 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
