/*
 * Callback bound to a podcast screen and one audio item. When given track info, it fills the
 * screen's track-info fields, taking title and description from the item, then shows dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30468InfoCallback implements InfoCallback {
	final Podcast30468 podcast;
	final AudioItem item;
	Podcast30468InfoCallback(Podcast30468 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void a(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.reset(podcast.trackInfoHandler);
		podcast.trackInfoTitle = item.c;
		// A null trackInfo leaves artist, album and year blank rather than failing, so the dialog
		// still opens.
		if(trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.c;
			podcast.trackInfoAlbum = trackInfo.d;
			podcast.trackInfoYear = trackInfo.e;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.d;
		podcast.initUITrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.stopProgressDialog();
		podcast.showDialog(2);	// call back into podcast
	}
}
