package frog.makcrit.mak.plekenture;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
public class TrackInfo {

	/**
	 * Shared by every caller, so the instance empty() returns must not be written to.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	public String title;
	public String artist;
	public String album;
	public String year;

	/** The shared instance that stands for "no info". */
	public static TrackInfo empty() {
		return EMPTY;
	}
}
