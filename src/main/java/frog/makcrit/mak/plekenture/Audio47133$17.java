/*
 * Fills the outer screen's track info fields from a fetched TrackInfo and switches from dialog 3
 * to dialog 2; a null TrackInfo leaves artist, album and year empty, while title and description
 * always come from the item.
 */
package frog.makcrit.mak.plekenture;

final class Audio47133$17
    implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        // Cleared first so the assignments below are not wiped; showDialog comes last, after every
        // field and showingTrackInfo are set.
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.logTrackInfo();
        outer.showingTrackInfo = true;
        outer.cancelPendingTrackInfo();
        outer.showDialog(2);
    }

    Audio47133$17(Audio47133 audio47133, AudioItem audioitem)
    {
        outer = audio47133;
        item = audioitem;
    }

    final Audio47133 outer;
    final AudioItem item;
}
