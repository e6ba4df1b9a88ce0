package frog.makcrit.mak.plekenture;

import android.widget.Toast;

/** Reports that the track info could not be obtained. */ 
final class Audio48540$19 implements Runnable {
	final Audio48540 outer;
	
	Audio48540$19(Audio48540 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
