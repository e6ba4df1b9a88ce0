/*
 * Receives a TrackInfo for one AudioItem, fills the outer Audio46995's info fields and then shows
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * TrackInfo when there is one.
 */
package frog.makcrit.mak.plekenture;

final class Audio46995$17 implements InfoCallback
{
    final Audio46995 outer;
    final AudioItem item;

    Audio46995$17(final Audio46995 audio, final AudioItem ai)
    {
        this.outer = audio;
        this.item = ai;
    }

    @Override
    public void onInfo(TrackInfo info)
    {
        this.outer.removeDialog(3);
        Audio46995.access$5300(this.outer);

        this.outer.infoTitle = this.item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so no values from an
        // earlier track are left behind.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoYear = info.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        Audio46995.access$5100(this.outer);

        this.outer.showingTrackInfo = true;
        Audio46995.access$5500(this.outer);

        this.outer.showDialog(2);
    }
}
