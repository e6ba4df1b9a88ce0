/*
 * Opens the track-info dialog for one AudioItem without fetched metadata. After removing dialog 3,
 * it takes the title and description from the item, blanks the other track-info fields and shows
 * dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Audio46800$18 implements Runnable {
    final Audio46800 outer;
    final AudioItem val$item;

    Audio46800$18(final Audio46800 outer, AudioItem item) {
        this.outer = outer;
        val$item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio46800.access$5300(outer);
        Audio46800.access$5500(outer);
        outer.trackInfoTitle = val$item.title;
        // The fields live on the outer activity, so blanking them stops values from an earlier
        // item from showing.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        Audio46800.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
