/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Audio51674$19 implements Runnable {
	
	Audio51674$19(Audio51674 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio51674 audio;
}
