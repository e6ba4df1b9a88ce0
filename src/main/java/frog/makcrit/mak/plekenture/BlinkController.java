package frog.makcrit.mak.plekenture;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started, e.g. to blink the time of a
 * paused track.
 */
public class BlinkController {

	/**
	 * The first tick comes one interval after start(), not at once; each later tick is one
	 * interval after the previous one.
	 */
	private static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// The loop reposts itself, so it runs until stop() removes the pending post.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Starts the ticks; a second start while running changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
