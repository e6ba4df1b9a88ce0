package frog.makcrit.mak.plekenture;

/**
 * Where the state of cached audio files is read from (the audio cache service).
 */
public interface CacheSource {

	/**
	 * Receives each change of a file's cache state, keyed by the file's URI.
	 */
	interface Listener {
		void onStatusChanged(String uri, CacheItem.CacheState newState);
	}

	CacheItem.CacheState getStatus(String uri);

	/** The saved playback position of the file, or -1 when none. */
	int getProgress(String uri);
}
