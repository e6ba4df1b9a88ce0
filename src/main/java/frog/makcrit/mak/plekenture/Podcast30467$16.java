/*
 * Callback that removes dialog 3, fills the podcast's track info fields for one item and then
 * shows dialog 2. A null trackInfo sets artist, album and year to empty strings instead of keeping
 * earlier values; title and description always come from the item.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30467$16 implements InfoCallback {
    final Podcast30467 podcast;
    final AudioItem item;

    Podcast30467$16(Podcast30467 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast30467.access$4700(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, whatever trackInfo holds.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast30467.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast30467.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
