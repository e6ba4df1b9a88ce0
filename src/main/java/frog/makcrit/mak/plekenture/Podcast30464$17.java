/*
 * Shows track info for one AudioItem without looked-up details. It removes dialog 3, takes the
 * title and description from the item, blanks artist, album, year and shoutcast, and then shows
 * dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30464$17 implements Runnable {
    final /* synthetic */ Podcast30464 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast30464$17(Podcast30464 podcast30464, AudioItem audioItem) {
        this.this$0 = podcast30464;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast30464.access$4700(this.this$0);
        // Unlike Podcast30464$16, this calls access$4900 before the fields are filled and before
        // showingTrackInfo is true.
        Podcast30464.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast30464.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
