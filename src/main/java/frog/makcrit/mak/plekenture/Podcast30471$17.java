/*
 * Runnable that opens dialog 2 for one AudioItem with only its title and description, clearing
 * artist, album, year and shoutcast; it takes the same steps as the Podcast30471$16 callback given
 * no TrackInfo, except that access$4900 runs before the fields are filled.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30471$17 implements Runnable {
    final Podcast30471 owner;
    final AudioItem item;

    Podcast30471$17(Podcast30471 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast30471.access$4700(owner);
        Podcast30471.access$4900(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Podcast30471.access$4500(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
