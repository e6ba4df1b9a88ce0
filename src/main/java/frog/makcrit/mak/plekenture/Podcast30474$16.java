/*
 * Fills the track info fields of a Podcast30474 once info for an item has loaded, removing dialog
 * 3 first and showing dialog 2 last.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30474$16 implements InfoCallback {

	final Podcast30474 podcast;
	final AudioItem item;

	Podcast30474$16(final Podcast30474 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		this.podcast.removeDialog(3);

		Podcast30474.access$4700(this.podcast);

		this.podcast.trackInfoTitle = this.item.title;

		// With no info, artist, album and year are blanked so no values from an earlier track
		// remain; title and description come from the item either way.
		if (info != null) {
			this.podcast.trackInfoArtist = info.artist;
			this.podcast.trackInfoAlbum = info.album;
			this.podcast.trackInfoYear = info.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";

		this.podcast.trackInfoDescription = this.item.description;

		Podcast30474.access$4500(this.podcast);
		this.podcast.showingTrackInfo = true;

		Podcast30474.access$4900(this.podcast);
		this.podcast.showDialog(2);
	}
}
