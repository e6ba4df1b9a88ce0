/*
 * Receives the result of a metadata fetch for one audio item of a Podcast30474: a ready stream
 * goes with the item to access$2700, and for error codes -3 and -1 the response data is kept in
 * lastBadHtml.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30474$15 implements MetadataFetchTask.DownloadCallback {

	final Podcast30474 podcast;
	final AudioItem item;

	Podcast30474$15(final Podcast30474 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onItemReady(final StreamInfo streamInfo) {
		Podcast30474.access$2700(this.podcast, this.item, streamInfo);
	}

	@Override
	public final void onItemError(final String responseData,
			final int maybeHttpResponseCode) {
		// Only these two error codes keep the response data
		switch (maybeHttpResponseCode) {
		case -3:
			// fall-through
		case -1:
			this.podcast.lastBadHtml = responseData;
			break;
		default:
			break;
		}
	}
}
