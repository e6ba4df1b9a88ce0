/*
 * Fills the activity's track-info fields when a track info lookup returns, then shows them. It
 * closes dialog 3 and detaches the info task, takes the title and description from the playlist
 * item and the rest from the result, refreshes, and opens dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Audio47347InfoCallback implements TrackInfoCallback
{
    /** The activity that the callback is for. */
    final Audio47347 audio;
    
    /** The playlist item the info display is for. */
    final AudioItem item;

    /**
     * Constructor - creates the callback instance.
     */
    Audio47347InfoCallback(Audio47347 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoResult(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.disconnectInfoTask();

        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.refreshTrackInfo();

        audio.showingTrackInfo = true;
        audio.onShowTrackInfo();
        audio.showDialog(2);
    }
}
