package frog.makcrit.mak.plekenture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its server's status page, 7.html at the root of the
 * stream's host and port, and hands it to a {@link DownloadCallback} on the UI thread.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamInfo> {

	/** The page was read but is not a status page. */
	public static final int ERROR_BAD_PAGE = -1;
	/** The page could not be read. */
	public static final int ERROR_EXCEPTION = -3;

	/** Receives the result of a {@link MetadataFetchTask}. */
	public interface DownloadCallback {

		/** @param info the stream's status, or null when it could not be had */
		void onStreamInfo(StreamInfo info);

		/**
		 * Called before onStreamInfo(null) when the fetch fails.
		 *
		 * @param url the stream url that was given to execute
		 * @param code {@link #ERROR_BAD_PAGE} or {@link #ERROR_EXCEPTION}
		 */
		void onError(String url, int code);
	}

	private final DownloadCallback callback;
	private String url;
	private int error;

	public MetadataFetchTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		// Kept so that onPostExecute can pass the url to onError.
		url = params[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// Servers send the stream itself, not the page, to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// 15 s for connecting and for each read, so a silent server ends with ERROR_EXCEPTION.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reading stops once 16384 bytes are held, so a server that keeps sending audio cannot
			// grow the page without end; the page may pass that size by less than one buffer.
			for (int n; (n = in.read(buffer)) != -1 && page.size() < 16384; ) {
				page.write(buffer, 0, n);
			}
			in.close();
			StreamInfo info = StreamInfo.parse(page.toString("UTF-8"));
			if (info == null) {
				error = ERROR_BAD_PAGE;
			}
			return info;
		} catch (IOException | RuntimeException e) {
			error = ERROR_EXCEPTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (callback != null) {
			if (info == null) {
				// onError comes first, then onStreamInfo(null), as DownloadCallback promises.
				callback.onError(url, error);
			}
			callback.onStreamInfo(info);
		}
	}
}
