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

	/** Kept downloads are read from external storage, so they can be used while it is mounted. */
	static boolean canUseCache() {
		String state = Environment.getExternalStorageState();
		// Reading also works on read-only media, so this accepts one more state than
		// isDownloadAllowed().
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
