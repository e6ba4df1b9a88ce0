/*
 * Runnable that removes dialog 3 from the outer Audio47021 and shows a long toast saying the track
 * info could not be obtained.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio47021$19 implements Runnable
{
    final Audio47021 outer;

    Audio47021$19(final Audio47021 audio)
    {
        this.outer = audio;
    }

    @Override
    public void run()
    {
        this.outer.removeDialog(3);

        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
