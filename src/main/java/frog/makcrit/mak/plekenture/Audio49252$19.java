/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio49252$19
   implements Runnable
{
   final Audio49252 owner;
   
   Audio49252$19(Audio49252 activity)
   {
      owner = activity;
   }
   
   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
