package frog.makcrit.mak.plekenture;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad helper (the ad network's banners and interstitials). Ads are not
 * rebuilt: a banner shows nothing, an interstitial runs its continuation at once.
 */
public class AdHelper {

	/** Would load a banner into the container; the container stays empty. */
	public static void loadAd(Activity activity, LinearLayout container, AdSettings.Position position) {
	}

	/** Would load a banner into the container; the container stays empty. */
	public static void loadAd(Activity activity, LinearLayout container) {
	}

	/** Would show an interstitial ad before the continuation; runs the continuation at once. */
	public static void showInterstitial(Activity activity, Runnable then) {
		then.run();
	}

	/** Would reset the ads' state when a screen comes back; there is none. */
	public static void onActivityRestart() {
	}

	/** Would tell the ad network the screen has stopped; there is none. */
	public static void onActivityStopped(Activity activity) {
	}
}
