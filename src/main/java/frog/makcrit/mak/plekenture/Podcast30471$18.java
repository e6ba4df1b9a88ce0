/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a toast;
 * duration 1 is Toast.LENGTH_LONG.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Podcast30471$18 implements Runnable {
    final Podcast30471 owner;

    Podcast30471$18(Podcast30471 podcast30471) {
        this.owner = podcast30471;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
