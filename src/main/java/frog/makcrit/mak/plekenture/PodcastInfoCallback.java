/*
 * Fills the podcast's track-info fields from the loaded TrackInfo and the item, refreshes the
 * track-info menu option, then shows dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class PodcastInfoCallback implements InfoCallback {

	final Podcast30469 podcast;
	final AudioItem item;
	
	PodcastInfoCallback(Podcast30469 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);

		podcast.saveLastMedia();

		podcast.trackInfoTitle = item.title;
		// With no trackInfo, artist, album and year become empty strings, so values from an
		// earlier track are never kept.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		final String metaDescription = item.description;
		podcast.trackInfoDescription = metaDescription;
		podcast.updateTrackInfoMenuOption();
		podcast.showingTrackInfo = true;
		podcast.restoreLastMedia();
		podcast.showDialog(2);
	}
}
