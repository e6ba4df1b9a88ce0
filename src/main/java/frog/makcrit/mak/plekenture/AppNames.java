package frog.makcrit.mak.plekenture;

import android.content.Context;

/**
 * The names the screens show of the app and its screens, as string resource ids.
 */
public class AppNames {

	/** The id of the app's name. */
	public static int getId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The name of the given id. */
	public static String getName(Context context, int id) {
		return context.getString(id);
	}
}
