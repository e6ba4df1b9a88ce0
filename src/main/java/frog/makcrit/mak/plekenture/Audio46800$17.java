/*
 * Handles TrackInfo for one AudioItem. It removes dialog 3 and fills the outer activity's
 * track-info fields: title and description from the item, and artist, album and year from the
 * result. It then sets showingTrackInfo and shows dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Audio46800$17 implements InfoCallback {
    final Audio46800 outer;
    final AudioItem val$item;

    Audio46800$17(final Audio46800 outer, AudioItem item) {
        this.outer = outer;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio46800.access$5300(outer);
        outer.trackInfoTitle = val$item.title;
        // A null result still opens dialog 2, with artist, album and year left blank instead of an
        // error.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        Audio46800.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio46800.access$5500(outer);
        outer.showDialog(2);
    }
}
