package frog.makcrit.mak.plekenture;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a remote file and whether its downloaded copy is kept.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY,
		/** The item is the playing track, played from its downloaded copy, paused, or stopped; or streamed. */
		PLAYING, PAUSED, STOPPED, STREAMING;

		/** The state's name as the screens show it. */
		public String getLabel(Context context) {
			// The labels array needs one entry per constant in declaration order, because it is
			// indexed by ordinal; adding or reordering constants means changing the array too.
			return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
		}
	}

	/** True while the downloaded file belongs to the cache. */
	public boolean keep;
	public CacheState state = CacheState.NONE;
	/** The item's key: the URI of the remote file, as getCachePath() takes it. */
	public String fileName = "";
	/** Where the downloaded copy is (or goes); "" when none. */
	String localPath = "";
	/** The saved playback position; -1 when none. */
	int progress = -1;

	/**
	 * A fresh item: state NONE, key "", no local copy and no saved position.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
