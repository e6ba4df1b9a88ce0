/*
 * Runnable that shows the item's title and description with artist, album, year and Shoutcast text
 * left blank, removing dialog 3 and then showing dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30465$17 implements Runnable {
	final Podcast30465 owner;
	final AudioItem item;
	
	Podcast30465$17(Podcast30465 outer, AudioItem audioItem) {
		owner = outer;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.refreshTrackInfoView();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.clearTrackInfoLoading();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDialog();
		owner.showDialog(2);	        
	}
}
