/*
 * Shows dialog 2 for one item with only its title and description, closing dialog 3 and clearing
 * the artist, album, year and shoutcast fields first.
 */
package frog.makcrit.mak.plekenture;

final class Audio51674$18 implements Runnable {
	
	final AudioItem item;
	
	Audio51674$18(Audio51674 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio51674.access$5300(audio);
		Audio51674.access$5500(audio);
		audio.trackInfoTitle = item.title;
		// Blanking these fields keeps values from an earlier track off the dialog.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio51674.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final Audio51674 audio;
}
