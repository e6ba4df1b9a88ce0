package frog.makcrit.mak.plekenture;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The names the screens show of the app and its screens, as string resource ids.
 */
public class AppNames {

	/** The id of the app's name. */
	public static int getId(Context context) {
		// This is 0 when the app's label is a plain string rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The id of the name of the screen of the given class, or of the app's name when it has none. */
	public static int getId(Context context, String className) {
		try {
			// labelRes is 0 when the screen has no label of its own. A class not declared in the
			// manifest also falls back to the app's name.
			int id = context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), className), 0).labelRes;
			return id != 0 ? id : getId(context);
		} catch (PackageManager.NameNotFoundException e) {
			return getId(context);
		}
	}

	/** The name of the given id. */
	public static String getName(Context context, int id) {
		return context.getString(id);
	}
}
