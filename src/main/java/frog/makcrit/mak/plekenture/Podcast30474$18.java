/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Podcast30474$18 implements Runnable {

	final Podcast30474 podcast;

	Podcast30474$18(final Podcast30474 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
