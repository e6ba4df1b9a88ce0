package frog.makcrit.mak.plekenture;

/**
 * Forwards download results for one item to the activity.
 */
final class ItemActionListener implements MetadataFetchTask.DownloadCallback {
    final Podcast30466 podcast;
    final AudioItem item;

    ItemActionListener(final Podcast30466 podcast, final AudioItem item) {
	this.podcast = podcast;
	this.item = item;
    }

    /**
     * Downloader result handler.
     *
     * @param streamInfo The stream information.
     */
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
	podcast.showTrackInfo(item, streamInfo);
    }

    /**
     * Downloader error handler; keeps the text for status codes -3 and -1.
     *
     * @param html The error text.
     * @param statusCode The status code.
     */
    @Override
    public final void onError(final String html, final int statusCode) {
	// Only status codes -3 and -1 keep their error text in lastBadHtml; all other errors are
	// ignored.
	if ((statusCode == -3) || (statusCode == -1)) {
	    podcast.lastBadHtml = html;
	}
    }
}
