package frog.makcrit.mak.plekenture;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run; handed to the ad helper so a screen opens after any interstitial.
 */
public class ActivityLauncher implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		// Starts the intent as given, adding no flags, on whatever thread calls run.
		activity.startActivity(intent);
	}
}
