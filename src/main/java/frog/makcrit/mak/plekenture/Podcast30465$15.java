/*
 * Handles a stream info download for one audio item: on success the owner shows the item with that
 * stream info; for failure codes -1 and -3 the returned HTML is kept in owner.lastBadHtml.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30465$15 implements StreamInfoDownloader.DownloadCallback {
	final Podcast30465 owner;
	final AudioItem item;
	
	Podcast30465$15(Podcast30465 outer, AudioItem audioItem) {
		owner = outer;
		item = audioItem;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);	                				
	}

	@Override
	public final void onStreamInfoFailed(String streamHtml, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = streamHtml;
			break;
		default:
			break;					
		}
	}

}
