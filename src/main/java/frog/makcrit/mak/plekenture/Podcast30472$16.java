/*
 * Handles a track-info result for one item: it closes dialog 3, clears the pending task and item,
 * fills this$0's trackInfo fields, resets the scroll and opens dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30472$16 implements InfoCallback {
    final Podcast30472 this$0;
    final AudioItem val$item;

    Podcast30472$16(Podcast30472 podcast,
            AudioItem audioitem) {
        this.this$0 = podcast;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year left blank; the title
        // and description always come from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
