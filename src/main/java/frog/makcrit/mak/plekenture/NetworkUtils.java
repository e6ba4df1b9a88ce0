package frog.makcrit.mak.plekenture;

import android.os.Environment;

/**
 * Flags of the device's state that downloads and the audio cache depend on.
 */
final class NetworkUtils {

	private NetworkUtils() {
	}

	/** Downloads go to external storage, so they are allowed while it is mounted writable. */
	static boolean isDownloadAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
