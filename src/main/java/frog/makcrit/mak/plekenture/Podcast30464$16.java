/*
 * Fills the owning Podcast30464's track-info fields for one AudioItem, removes dialog 3 and shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from
 * trackInfo, or are blank when it is null, and the shoutcast field is always cleared.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30464$16 implements InfoCallback {
    final /* synthetic */ Podcast30464 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast30464$16(Podcast30464 podcast30464, AudioItem audioItem) {
        this.this$0 = podcast30464;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Podcast30464.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast30464.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        // access$4900 runs here after showingTrackInfo is set, whereas Podcast30464$17 calls it
        // before any field is set.
        Podcast30464.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
}
