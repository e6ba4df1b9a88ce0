/*
 * Track-info callback for one AudioItem: removes dialog 3, clears the pending info task and item,
 * then fills the trackInfo fields from the item and the TrackInfo and opens dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Audio47040$17
    implements InfoCallback
{

    final Audio47040 activity;
    final AudioItem item;

    Audio47040$17(Audio47040 audio47040, AudioItem audioitem)
    {
        activity = audio47040;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, matching what Audio47040$18 sets.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll position restarts at 0 for each track shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
