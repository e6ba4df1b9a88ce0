/*
 * Runnable that removes dialog 3, clears the pending info task and item, and opens dialog 2 with
 * only the item's title and description; the artist, album, year and shoutcast fields are blanked.
 */
package frog.makcrit.mak.plekenture;

final class Audio47040$18
    implements Runnable
{

    final Audio47040 activity;
    final AudioItem item;

    Audio47040$18(Audio47040 audio47040, AudioItem audioitem)
    {
        activity = audio47040;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
