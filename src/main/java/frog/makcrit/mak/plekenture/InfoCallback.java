package frog.makcrit.mak.plekenture;

/**
 * Receives the tags read by an {@link AssetInfoTask} or a {@link MetadataTask}, on the UI thread.
 */
public interface InfoCallback {

	/** @param info the tags, or null when none could be read */
	void onTrackInfo(TrackInfo info);
}
