/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package frog.makcrit.mak.plekenture;

import android.widget.Toast;

final class Podcast30465$18 implements Runnable {
	final Podcast30465 owner;
	
	Podcast30465$18(Podcast30465 outer) {
		owner = outer;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
