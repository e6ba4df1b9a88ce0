/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * activity as the toast's context.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	final Audio47377 owner;

	UnableToGetInfoRunnable(Audio47377 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner,
					 R.string.unable_to_get_track_info,
					 Toast.LENGTH_LONG).show();
	}
}
