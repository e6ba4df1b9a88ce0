/*
 * Shows track info dialog 2 using only the item's own title and description, with artist, album,
 * year and shoutcast left blank.
 */
package frog.makcrit.mak.plekenture;

final class TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio47366 audio;

	TrackInfoFallbackRunnable(Audio47366 instance, AudioItem item1) {
		audio = instance;
		item = item1;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio47366.hideTrackInfoProgress(audio);
		Audio47366.refreshTrackInfoView(audio);
		// These fields are set before prepareTrackInfo runs; the view refresh above happens before
		// they change.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio47366.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
