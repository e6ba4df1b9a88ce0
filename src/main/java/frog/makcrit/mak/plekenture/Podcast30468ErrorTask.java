/*
 * Runnable that, when run, removes dialog 3 from the given podcast screen and shows a long toast
 * saying track info could not be fetched.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Podcast30468ErrorTask implements Runnable {
	final Podcast30468 podcast;
	Podcast30468ErrorTask(Podcast30468 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
