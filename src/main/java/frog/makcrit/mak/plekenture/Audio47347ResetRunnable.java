/*
 * Shows track info for a playlist item without any lookup result: after closing dialog 3 and
 * detaching the info task, only the item's title and description are filled in and the other
 * fields are blanked, then the view refreshes and dialog 2 opens.
 */
package frog.makcrit.mak.plekenture;

final class Audio47347ResetRunnable implements Runnable
{
    /** The activity that the runnable is for. */
    final Audio47347 audio;

    /** The playlist item the info update is for. */
    final AudioItem item;

    Audio47347ResetRunnable(Audio47347 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    public final void run()
    {
        audio.removeDialog(3);
        audio.disconnectInfoTask();
        audio.onShowTrackInfo();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.refreshTrackInfo();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
