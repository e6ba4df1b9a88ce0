package frog.makcrit.mak.plekenture;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Podcast30472$18 implements Runnable {
    final Podcast30472 this$0;

    Podcast30472$18(Podcast30472 podcast) {
        super();
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
