/*
 * Runnable that removes dialog 3 and shows dialog 2 with track info made from the item's title and
 * description alone; artist, album, year and the shoutcast field are blanked.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30474$17 implements Runnable {

	final Podcast30474 podcast;
	final AudioItem item;

	Podcast30474$17(final Podcast30474 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);

		Podcast30474.access$4700(this.podcast);

		Podcast30474.access$4900(this.podcast);

		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;

		Podcast30474.access$4500(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
