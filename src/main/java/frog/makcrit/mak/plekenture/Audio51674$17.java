/*
 * Handles a track info result for one item: it closes dialog 3, fills the activity's trackInfo
 * fields from the result and the item, sets showingTrackInfo and shows dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Audio51674$17 implements InfoCallback {
	
	final AudioItem item;
	
	Audio51674$17(Audio51674 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio51674.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null result shows an empty artist, album and year rather than values left from an
		// earlier item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
			
		Audio51674.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio51674.access$5500(audio);
		audio.showDialog(2);
	}	
	
	final Audio51674 audio;
}
