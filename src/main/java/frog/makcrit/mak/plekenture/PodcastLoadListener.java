/*
 * Routes a stream lookup result for the item to the podcast's track-info display.
 */
package frog.makcrit.mak.plekenture;

final class PodcastLoadListener implements DownloadCallback {
	
	final Podcast30469 podcast;
	final AudioItem item;
	
	PodcastLoadListener(Podcast30469 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	
    @Override
	public final void onResult(StreamInfo result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String response, int errorCode) {
		// Other error codes are ignored, leaving lastBadHtml as it was.
		if (errorCode == -3 || 
				errorCode == -1) {
			podcast.lastBadHtml = response;
		}
	}
};
