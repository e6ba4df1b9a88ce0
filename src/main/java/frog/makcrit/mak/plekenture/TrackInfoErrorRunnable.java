/*
 * Closes dialog 3 on the held Audio47366 instance and shows a long toast saying track info could
 * not be fetched.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio47366 audio;

	TrackInfoErrorRunnable(Audio47366 instance) {
		audio = instance;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,  R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
