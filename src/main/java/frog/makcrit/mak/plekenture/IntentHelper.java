package frog.makcrit.mak.plekenture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links of the HTML screens in other apps, or in this app.
 */
public class IntentHelper {

	/** Opens the address in a browser; throws ActivityNotFoundException when there is none. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The intent that writes a text message for an sms: or smsto: link: the recipients go in the
	 * address and a "body" parameter becomes the message.
	 */
	public static Intent createSmsIntent(Uri uri, String scheme) {
		// Splits at the first "?": "555,556?body=Hi%20there" gives the address "555,556" and the
		// query "body=Hi%20there".
		String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + parts[0]));
		for (String param : parts.length > 1 ? parts[1].split("&") : new String[0]) {
			if (param.startsWith("body=")) {
				// The value is decoded, so "Hi%20there" becomes "Hi there"; a later body parameter
				// overwrites an earlier one.
				intent.putExtra("sms_body", Uri.decode(param.substring(5)));
			}
		}
		return intent;
	}

	/**
	 * Opens an app link with the screen of this app that takes it; false when no screen does.
	 */
	public static boolean openAppUri(Activity activity, Uri uri) {
		// setPackage limits resolution to this app's own screens.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName());
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		activity.startActivity(intent);
		return true;
	}
}
