/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio47133$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio47133$19(Audio47133 audio47133)
    {
        outer = audio47133;
    }

    final Audio47133 outer;
}
