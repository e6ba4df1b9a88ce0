/*
 * Removes dialog 3 on the owning Podcast30464 and shows the unable_to_get_track_info string as a
 * toast; the duration 1 equals Toast.LENGTH_LONG.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Podcast30464$18 implements Runnable {
    final Podcast30464 this$0;

    Podcast30464$18(Podcast30464 podcast30464) {
        this.this$0 = podcast30464;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
