/*
 * Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG, saying track info is
 * unavailable.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio48542 owner;

    TrackInfoErrorRunnable(Audio48542 audio48542) {
        owner = audio48542;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
