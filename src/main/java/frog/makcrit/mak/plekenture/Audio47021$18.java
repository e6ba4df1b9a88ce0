/*
 * Runnable that shows dialog 2 for one AudioItem without any TrackInfo. It removes dialog 3, takes
 * title and description from the item and blanks the other trackInfo fields.
 */
package frog.makcrit.mak.plekenture;

final class Audio47021$18 implements Runnable
{
    final Audio47021 outer;
    final AudioItem item;

    Audio47021$18(final Audio47021 audio, final AudioItem ai)
    {
        this.outer = audio;
        this.item = ai;
    }

    @Override
    public void run()
    {
        this.outer.removeDialog(3);
        Audio47021.access$5300(this.outer);

        // Unlike the InfoCallback path, access$5500 runs here before the trackInfo fields are
        // filled.
        Audio47021.access$5500(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio47021.access$5100(this.outer);

        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
