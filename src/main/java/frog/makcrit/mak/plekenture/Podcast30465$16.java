/*
 * Shows track info for one item once it arrives. The title and description always come from the
 * item, while artist, album and year come from trackInfo, or are blanked when it is null. Dialog 3
 * is then removed and dialog 2 shown.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30465$16 implements InfoCallback {
	final Podcast30465 owner;
	final AudioItem item;
	
	Podcast30465$16(Podcast30465 outer, AudioItem audioItem) {
		owner = outer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.refreshTrackInfoView();

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The loading state is cleared and the dialog contents updated before dialog 2 opens, so
		// it shows the new fields.
		owner.clearTrackInfoLoading();

		owner.showingTrackInfo = true;
		owner.updateTrackInfoDialog();
		owner.showDialog(2);	        
	}
}
