/*
 * Callback that shows track info for one AudioItem: it closes dialog 3, fills the owner's
 * trackInfo fields from the item and the received TrackInfo between calls to Podcast30471 helpers,
 * marks showingTrackInfo and opens dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30471$16 implements Prescient.InfoCallback {
    final Podcast30471 owner;
    final AudioItem item;

    Podcast30471$16(Podcast30471 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo fields) {
        owner.removeDialog(3);
        Podcast30471.access$4700(owner);
        owner.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and year set to empty strings
        // so values from an earlier item are not left over.
        if (fields != null) {
            owner.trackInfoArtist = fields.artist;
            owner.trackInfoAlbum = fields.album;
            owner.trackInfoYear = fields.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Podcast30471.access$4500(owner);
        owner.showingTrackInfo = true;
        Podcast30471.access$4900(owner);
        owner.showDialog(2);
    }
}
