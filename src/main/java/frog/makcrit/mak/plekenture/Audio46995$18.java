/*
 * Runnable that shows dialog 2 for one AudioItem without any TrackInfo. It removes dialog 3, takes
 * title and description from the item and blanks the other info fields.
 */
package frog.makcrit.mak.plekenture;

final class Audio46995$18 implements Runnable
{
    final Audio46995 outer;
    final AudioItem item;

    Audio46995$18(final Audio46995 audio, final AudioItem ai)
    {
        this.outer = audio;
        this.item = ai;
    }

    @Override
    public void run()
    {
        this.outer.removeDialog(3);
        Audio46995.access$5300(this.outer);

        // Unlike the InfoCallback path, access$5500 runs here before the info fields are filled.
        Audio46995.access$5500(this.outer);

        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        Audio46995.access$5100(this.outer);

        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
