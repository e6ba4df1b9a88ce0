/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; Toast needs a
 * Looper thread.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    
    final Audio48487 owner;
    
    TrackInfoErrorTask(Audio48487 owner) {
        this.owner = owner;
    }
    
    @Override public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
