/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Podcast30467$18 implements Runnable {
    final Podcast30467 podcast;

    Podcast30467$18(Podcast30467 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
