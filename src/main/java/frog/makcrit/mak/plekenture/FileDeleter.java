package frog.makcrit.mak.plekenture;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback on the main thread whether all went.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

	interface Callback {
		void onDeleted(boolean success);
	}

	private final Callback callback;

	FileDeleter(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= rather than && so every file is tried even after one fails; a file that is not
			// there counts as a failure.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
