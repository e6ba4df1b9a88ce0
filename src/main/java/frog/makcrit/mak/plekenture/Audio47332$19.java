/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio47332$19 implements Runnable {
    final /* synthetic */ Audio47332 activity;

    Audio47332$19(Audio47332 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
