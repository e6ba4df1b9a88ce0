package frog.makcrit.mak.plekenture;

import android.net.Uri;

/**
 * Tells the kinds of links the HTML screens meet apart, and turns them into text to show.
 */
public class UriUtils {

	/** The scheme of links to the app's own actions. */
	private static final String APP_SCHEME = "andromo";

	/** Longest address shown in a message; longer ones are cut with an ellipsis. */
	private static final int MAX_DISPLAY_LENGTH = 40;

	/** Tells whether the link is one of the app's own actions. */
	public static boolean isAppUri(Uri uri) {
		// A relative link has a null scheme, which never matches.
		return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	/** A tel: link as the dialer takes it: "tel://123" becomes "tel:123". */
	public static Uri toDialUri(Uri uri) {
		// The encoded part keeps its escapes, so the rebuilt link is not decoded twice.
		String number = uri.getEncodedSchemeSpecificPart();
		while (number.startsWith("/")) {
			number = number.substring(1);
		}
		return Uri.parse("tel:" + number);
	}

	/** Tells whether the link is a page that stays in the WebView (web or app file). */
	public static boolean shouldLoadInWebView(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
				|| "file".equalsIgnoreCase(scheme);
	}

	/** The link as a person reads it, with its escapes decoded. */
	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A shorter form of an address: without its scheme and "www.", cut to a short length. */
	public static String formatDisplayUrl(String url) {
		String text = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("^www\\.", "");
		if (text.endsWith("/")) {
			text = text.substring(0, text.length() - 1);
		}
		// A cut keeps 39 characters plus the ellipsis, 40 in all.
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}
}
