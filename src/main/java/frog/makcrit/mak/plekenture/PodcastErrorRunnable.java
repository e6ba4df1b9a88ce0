/*
 * Removes dialog 3 from the given podcast and shows a long toast saying track info could not be
 * fetched.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class PodcastErrorRunnable implements Runnable {

	final Podcast30469 podcast;
	
	PodcastErrorRunnable(Podcast30469 podcast) {
		this.podcast = podcast;
	}
	
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
