/*
 * A Runnable that removes dialog 3 and shows a long Toast with unable_to_get_track_info, using the
 * Podcast30466 as the Toast's Context.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast30466 podcast;

    TrackInfoErrorTask(final Podcast30466 podcast) {
	this.podcast = podcast;
    }

    @Override
    public final void run() {
	podcast.removeDialog(3);
	Toast.makeText(podcast, R.string.unable_to_get_track_info, 
		       Toast.LENGTH_LONG).show();
    }
}
