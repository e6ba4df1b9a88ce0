/*
 * Fills the outer activity's track info from a fetched TrackInfo, then replaces dialog 3 with
 * dialog 2. Title and description always come from the item, a null result leaves artist, album
 * and year empty, and the Shoutcast field is always cleared.
 */
package frog.makcrit.mak.plekenture;

/** Displays the track info dialog with the fetched results. */
 final class Audio48540$17 implements InfoCallback {
	 final Audio48540 outer;
	 final AudioItem item;
	 
	 Audio48540$17(Audio48540 outer, AudioItem item) {
		 this.outer = outer;
		 this.item = item;
	 }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.clearTrackInfo();
 		outer.trackInfoTitle = item.title;
		if (null!=trackInfo) {
			outer.trackInfoArtist = trackInfo.artistName;
			outer.trackInfoAlbum = trackInfo.albumName;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
