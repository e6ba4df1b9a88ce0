/*
 * IntentService that downloads one URL per queued request into a file on its worker thread and
 * reports each stage through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR), each carrying the caller's extras plus the source URI. onStartCommand runs on the main
 * thread as each intent arrives, so a CANCEL handled there can set the cancelled flags while
 * onHandleIntent is still inside downloadFile. The volatile fields currentUri, timestamp and
 * cancelled are the state the two threads share. The ProgressReporter created for each download
 * relays byte counts and the cancel flag to and from FileFetcher.
 */
package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * URI of the request onHandleIntent is working on; onStartCommand compares incoming cancel
	 * requests against it.
	 */
	private volatile String currentUri;
	/**
	 * TIMESTAMP extra of the current request, 0 when absent; used to ignore cancels stamped
	 * earlier than the running request.
	 */
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and read by onHandleIntent after downloadFile
	 * returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Reporter of the current download, replaced for each request; onStartCommand and onDestroy
	 * set its cancelled flag.
	 */
	ProgressReporter progressListener;
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it, so they stay within the
	 * app process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Resolves the target file, then downloads into it while holding a Wi-Fi lock. Returns the
	 * file on success or when it already exists and overwriting is off, and null for missing
	 * arguments or after an IOException, in which case an ERROR broadcast has been sent. Example:
	 * a toPath directory with a URL ending in a.pdf resolves to a.pdf inside that directory.
	 */
	private File downloadFile(String fromURL, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
							  boolean overwriteExisting, Intent intent) {
		if (fromURL == null || toPath == null)
			return null;

		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromURL, null, null);
			if (filename != null) {
				// The target is a directory, so the file name guessed from the URL is appended.
				toFile = new File(toFile, filename);
			} else {     // No file name could be determined
				// Thrown before the Wi-Fi lock and the try blocks, so it is not turned into an
				// ERROR broadcast and propagates out of downloadFile.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}
		// With overwriting off, an existing file counts as success: no DOWNLOADING or PROGRESS
		// broadcast is sent, and onHandleIntent reports DOWNLOADED for it.
		if (!overwriteExisting && toFile.exists())
			return toFile;


		// Keep Wi-Fi awake while downloading
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in the finally block frees the
					// lock regardless of how many acquires ran.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						// A failed acquire is only logged; the download goes ahead without the
						// lock.
						e.printStackTrace();
					}
				}
				// Announce the download
				String absoluteToPath = toFile.getAbsolutePath();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The caller's extras are copied first, so the FROM_URI and TO_PATH put after them
				// take precedence over any same-named keys.
				if (intent != null)
					broadcastIntent.putExtras(intent.getExtras());
				broadcastIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", fromURL);
				broadcastIntent.putExtra("frog.makcrit.mak.plekenture.extra.TO_PATH", absoluteToPath);
				broadcastManager.sendBroadcast(broadcastIntent);

				// Start download
				progressListener = new ProgressReporter(fromURL, new Intent(intent));
				// The reporter is also stored in progressListener, so a cancel arriving through
				// onStartCommand or onDestroy reaches this transfer through its flag.
				FileFetcher.download(fromURL, toFile, // will not get null as parameters have been verified
						acceptHeader, unacceptableMimeTypes, progressListener);
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				// Only IOException becomes an ERROR broadcast; any other exception still passes
				// through the finally block.
				broadcastError(fromURL, e.getMessage(), intent);
				return null;
			}
		} finally {
			// Runs on every exit path, including the successful return, so the lock does not
			// outlive the download.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
	}

	private void broadcastCancelled(String fromUri, Intent originIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originIntent != null)
			broadcastIntent.putExtras(originIntent.getExtras());
		broadcastIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The message comes from the exception and may be null when the exception carries none.
	 */
	private void broadcastError(String fromUri, String message, Intent originIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originIntent != null)
			broadcastIntent.putExtras(originIntent.getExtras());
		broadcastIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast method dereferences it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a running download as cancelled so onHandleIntent reports CANCELLED instead of
		// DOWNLOADED once downloadFile returns.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand; it is no download request.
		if ("frog.makcrit.mak.plekenture.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Stored in the shared fields so a CANCEL handled on the main thread can match this
		// request while it downloads.
		currentUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
		timestamp = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("frog.makcrit.mak.plekenture.extra.UNACCEPTABLE_MIME_TYPES");
		// A missing OVERWRITE extra means an existing file is downloaded again.
		boolean overWrite = intent.getBooleanExtra("frog.makcrit.mak.plekenture.extra.OVERWRITE", true);

		// Reject request if all relevant parameters are not given
		if (currentUri == null || toPath == null) {
			// currentUri may be null here, so this ERROR broadcast can carry a null FROM_URI.
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Acquire the file if really needed
		File output = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite, intent);

		// Checked after the download, so a cancel during the transfer is reported as CANCELLED
		// even when downloadFile returned a file.
		if (cancelled) {
			broadcastCancelled(currentUri, intent);
			return;
		}

		if (output != null) {        // Broadcast file acquired
			String fromUri = currentUri;
			String absoluteToPath = output.getAbsolutePath();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				broadcastIntent.putExtras(intent.getExtras());
			broadcastIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("frog.makcrit.mak.plekenture.extra.TO_PATH", absoluteToPath);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker thread is busy with
			// the running download and would reach this intent only afterwards.
			if (action != null && action.equals("frog.makcrit.mak.plekenture.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				long _timestamp = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TIMESTAMP", 0);
				// A zero on either side skips the check; otherwise the cancel must not be older
				// than the running request. Example: running timestamp 1000, a cancel stamped 900
				// is ignored, one stamped 1000 or 1200 applies.
				boolean timeOk = _timestamp == 0 || timestamp == 0 || _timestamp >= timestamp;
				// A cancel without FROM_URI stops whatever is running; an empty URI or a URI of
				// another request changes nothing.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timeOk)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, which returns at once
		// for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * FileFetcher callback for one download: sizes chunks from the total length, broadcasts
	 * PROGRESS with both byte counts, and hands back its cancelled flag from each progress call.
	 */
	private final class ProgressReporter implements FileFetcher.FetchCallback {
		private String fromUri;
		private long totalBytes;
		private Intent originIntent;
		/**
		 * Set by onStartCommand or onDestroy; once true, no further PROGRESS broadcasts are sent.
		 */
		boolean cancelled;

		ProgressReporter(String fromUri, Intent originIntent) {
			this.fromUri = fromUri;
			this.originIntent = originIntent;
		}

		@Override
		public final int getChunkSize() {
			// 5% of the total, but at least 2 MiB. Example: a 100 MiB total gives 5 MiB chunks, a
			// 10 MiB total gives 0.5 MiB so 2 MiB is used; before setTotalBytes runs, totalBytes
			// is 0 and the result is 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originIntent != null)
					broadcastIntent.putExtras(originIntent.getExtras());
				broadcastIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", progressBytes);
				broadcastIntent.putExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Returned whether or not a broadcast was sent, so the caller learns of a cancel at
			// its next progress report.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
