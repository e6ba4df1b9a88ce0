/*
 * Receives a TrackInfo for one AudioItem, fills the outer Audio47021's trackInfo fields and then
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the TrackInfo when there is one.
 */
package frog.makcrit.mak.plekenture;

final class Audio47021$17 implements InfoCallback
{
    final Audio47021 outer;
    final AudioItem item;

    Audio47021$17(final Audio47021 audio, final AudioItem ai)
    {
        this.outer = audio;
        this.item = ai;
    }

    @Override
    public void onInfo(TrackInfo info)
    {
        this.outer.removeDialog(3);
        Audio47021.access$5300(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so no values from an
        // earlier track are left behind.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio47021.access$5100(this.outer);

        this.outer.showingTrackInfo = true;
        Audio47021.access$5500(this.outer);

        this.outer.showDialog(2);
    }
}
