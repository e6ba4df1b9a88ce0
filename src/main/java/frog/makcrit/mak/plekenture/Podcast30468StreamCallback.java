/*
 * Download callback that passes received stream info, together with its podcast and item, to
 * Podcast30468.onStreamInfoDownloaded.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30468StreamCallback implements MetadataFetchTask.DownloadCallback  {
	final Podcast30468 podcast;
	final AudioItem item;
	Podcast30468StreamCallback(Podcast30468 podcast, AudioItem item ) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void a(StreamInfo streamInfo) {
		Podcast30468.onStreamInfoDownloaded(podcast, item, streamInfo);
	}

	@Override
	public final void a(String html, int httpStatus) {
		// Only statuses -3 and -1 store the HTML in lastBadHtml; any other status leaves it
		// unchanged.
		if(httpStatus == -3 || httpStatus == -1) podcast.lastBadHtml = html;
	}
}
