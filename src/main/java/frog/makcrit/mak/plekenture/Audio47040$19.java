/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio47040$19
    implements Runnable
{

    final Audio47040 activity;

    Audio47040$19(Audio47040 audio47040)
    {
        activity = audio47040;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
