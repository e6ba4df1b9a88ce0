/*
 * Runnable that opens the track-info dialog without fetched details: it resets the track-info
 * handler, takes title and description from the item, blanks the other fields, then shows dialog
 * 2.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30468ShowInfoTask implements Runnable {
	final Podcast30468 podcast;
	final AudioItem item;
	Podcast30468ShowInfoTask(Podcast30468 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.reset(podcast.trackInfoHandler);
		podcast.stopProgressDialog();
		podcast.trackInfoTitle = item.c;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.d;
		podcast.initUITrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
