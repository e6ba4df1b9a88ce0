package frog.makcrit.mak.plekenture;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file and hands them to an {@link InfoCallback} on the UI
 * thread. The task closes the file descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		// Only the first descriptor is read. It is closed in finally even when reading fails.
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset's descriptor can cover a range
			// inside a larger file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// Nothing more to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Without a callback the result is dropped.
		if (callback != null) {
			callback.onTrackInfo(info);
		}
	}

	/** The title, artist, album and year tags; null when the file has none of them. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Each tag is null when absent; an item is returned if even one of them is present.
		if (info.title == null && info.artist == null && info.album == null && info.year == null) {
			return null;
		}
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		// Errors on release are swallowed so they do not replace the result or stop the descriptor
		// from being closed.
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// Released as far as it can be.
		}
	}
}
