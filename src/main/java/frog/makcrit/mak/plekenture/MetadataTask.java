package frog.makcrit.mak.plekenture;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file named by a url or a path (a remote or a local file) and hands
 * them to an {@link InfoCallback} on the UI thread.
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {

	private final InfoCallback callback;

	public MetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http:") || uri.startsWith("https:")) {
				// http and https sources go through the overload that takes headers; none are sent
				// here.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
			}
			return AssetInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (callback != null) {
			callback.onTrackInfo(info);
		}
	}
}
