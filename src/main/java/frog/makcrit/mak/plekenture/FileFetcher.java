package frog.makcrit.mak.plekenture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file, telling a callback the total size and the progress, which
 * may cancel the transfer. A failed or cancelled transfer leaves no file behind.
 */
final class FileFetcher {

	interface FetchCallback {
		/** The number of bytes between two progress reports. */
		int getChunkSize();

		/** Reports the bytes fetched so far; returns true to cancel. */
		boolean onProgress(long bytes);

		/** The size the server announced, 0 when unknown. */
		void setTotalBytes(long total);
	}

	private FileFetcher() {
	}

	/**
	 * Throws IOException on a failed transfer, on an HTTP status other than 2xx and on a content
	 * type listed in unacceptableMimeTypes; a cancel returns normally.
	 */
	static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
						 FetchCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		boolean cancelled = false;
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int status = connection.getResponseCode();
			// Only statuses 200 to 299 pass.
			if (status / 100 != 2)
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
			String type = connection.getContentType();
			// Parameters such as "; charset=utf-8" are cut and the type is lower-cased, so the
			// list must hold lower-case bare types like "text/html".
			if (type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + type + ": " + url);
			// getContentLength() is -1 when the size is unknown (or does not fit an int); the max
			// turns that into 0.
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
				byte[] buffer = new byte[16 * 1024];
				long bytes = 0;
				long reported = 0;
				int n;
				// Cancel is checked before each read, so a cancel stops right after the chunk just
				// written.
				while (!cancelled && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					bytes += n;
					// getChunkSize() is read on each pass. With a chunk of 100000 and 16384-byte
					// reads, reports come at 114688 bytes, then at 229376.
					if (bytes - reported >= callback.getChunkSize()) {
						reported = bytes;
						cancelled = callback.onProgress(bytes);
					}
				}
				// The last report tells the full size.
				if (!cancelled && bytes != reported)
					cancelled = callback.onProgress(bytes);
			}
		} catch (IOException e) {
			// The partial file is removed before the error goes on to the caller.
			to.delete();
			throw e;
		} finally {
			connection.disconnect();
		}
		// This runs after the streams are closed; a cancelled transfer's file is removed and the
		// method still returns normally.
		if (cancelled)
			to.delete();
	}
}
