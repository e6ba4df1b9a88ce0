/*
 * Shows dialog 2 for an item with only its title and description, leaving artist, album, year and
 * shoutcast empty, after removing dialog 3 and cancelling any pending track info lookup.
 */
package frog.makcrit.mak.plekenture;

final class Audio47133$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.cancelPendingTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.logTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio47133$18(Audio47133 audio47133, AudioItem audioitem)
    {
        outer = audio47133;
        item = audioitem;
    }

    final Audio47133 outer;
    final AudioItem item;
}
