/*
 * Clears the outer activity's track info and fills only the title and description from the item,
 * leaving the other fields empty. It then refreshes the views, marks showingTrackInfo and replaces
 * dialog 3 with dialog 2.
 */
package frog.makcrit.mak.plekenture;

/** Shows the track info dialog with only the item's own title and description. */ 
final class Audio48540$18 implements Runnable {
	final Audio48540 outer;
	final AudioItem item;
	 
	Audio48540$18(Audio48540 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.clearTrackInfo();
 		outer.trackInfoTitle = item.title;
 		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
 		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
