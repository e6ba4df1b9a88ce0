package frog.makcrit.mak.plekenture;

/**
 * The status of a live stream's server, as its status page (7.html) gives it: listeners, whether
 * the stream is on, its bitrate and the song playing now.
 */
public class StreamInfo {

	/**
	 * Shared by every caller, so the instance empty() returns must not be written to.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	/** 0 when the stream is off, else on. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	/** The shared instance that stands for "no info". */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a status page: its body holds "current,status,peak,max,unique,bitrate,song title".
	 * Returns null when the page is not one.
	 */
	static StreamInfo parse(String page) {
		// Tags are stripped first: "<body>12,1,40,100,9,128,Song</body>" gives 12 current, status
		// 1, peak 40, max 100, unique 9, bitrate 128.
		String body = page.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the song title in the last field.
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamInfo info = new StreamInfo();
		// A single field that is not a whole number rejects the page.
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	/** The song playing now; never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
