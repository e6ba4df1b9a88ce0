/*
 * Shows dialog 2 for the item using only its title and description, with artist, album, year and
 * shoutcast cleared to empty strings.
 */
package frog.makcrit.mak.plekenture;

final class PodcastTrackRunnable implements Runnable {

	final Podcast30469 podcast;
	final AudioItem item;
	
	PodcastTrackRunnable(Podcast30469 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Unlike the info callback, restoreLastMedia runs right after saveLastMedia here, before
		// any field is set.
		podcast.saveLastMedia();
		podcast.restoreLastMedia();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		final String metaDescription = item.description;
		podcast.trackInfoDescription = metaDescription;
		podcast.updateTrackInfoMenuOption();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
