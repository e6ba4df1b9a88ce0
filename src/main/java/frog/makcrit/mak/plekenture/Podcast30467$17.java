/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * setting artist, album, year and shoutcast to empty strings.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30467$17 implements Runnable {
    final Podcast30467 podcast;
    final AudioItem item;

    Podcast30467$17(Podcast30467 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast30467.access$4700(this.podcast);
        // Unlike the TrackInfo callback, access$4900 runs here before the fields are set rather
        // than after access$4500.
        Podcast30467.access$4900(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast30467.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
