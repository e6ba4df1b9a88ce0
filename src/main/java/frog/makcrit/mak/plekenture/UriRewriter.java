package frog.makcrit.mak.plekenture;

import android.net.Uri;

/**
 * Prepares the links the HTML screens hand to other apps.
 */
public class UriRewriter {

	/**
	 * The link to hand to the app that opens it. The callers pass a code per kind of link; what
	 * the code should change is not shown anywhere, so the link goes on as it is.
	 */
	public static Uri rewrite(Uri uri, int code) {
		return uri;
	}

	/** The link with its scheme in lower case, as other apps' intent filters match it. */
	public static Uri normalize(Uri uri) {
		// Uri is immutable; a new Uri is returned and the one passed in is left as it is.
		return uri.normalizeScheme();
	}
}
