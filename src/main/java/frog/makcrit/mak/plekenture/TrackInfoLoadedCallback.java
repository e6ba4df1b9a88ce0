/*
 * Fills the track info fields from a received TrackInfo and the item's title and description, then
 * replaces dialog 3 with dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio47366 audio;

	TrackInfoLoadedCallback(final Audio47366 instance, final AudioItem item1) {

		audio = instance;
		item = item1;

	}

	@Override
	public final void onInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		Audio47366.hideTrackInfoProgress(audio);
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank instead.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio47366.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio47366.refreshTrackInfoView(audio);
		audio.showDialog(2);
	}

}
