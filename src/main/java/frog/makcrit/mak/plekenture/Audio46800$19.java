/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio46800$19 implements Runnable {
    final Audio46800 outer;

    Audio46800$19(final Audio46800 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
