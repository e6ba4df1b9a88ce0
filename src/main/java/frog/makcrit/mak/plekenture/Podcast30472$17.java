/*
 * Shows the track-info dialog with only the item's title and description. It takes the same steps
 * as the null-result case of the callback: it closes dialog 3, clears the pending task and item,
 * blanks the other fields and opens dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30472$17 implements Runnable {
    final Podcast30472 this$0;
    final AudioItem val$item;

    Podcast30472$17(Podcast30472 podcast,
            AudioItem audioitem) {
        this.this$0 = podcast;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
