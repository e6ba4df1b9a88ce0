package frog.makcrit.mak.plekenture;

/**
 * How an episode is played: streamed from its address, or downloaded first and played from the
 * file. The preference DEFAULT_PLAY_MODE stores the name.
 */
public enum PlayerType {
	/**
	 * Stored by name, so renaming a constant breaks saved preferences.
	 */
	STREAM,
	DOWNLOAD
}
