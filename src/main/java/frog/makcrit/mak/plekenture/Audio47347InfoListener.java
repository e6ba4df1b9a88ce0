package frog.makcrit.mak.plekenture;

/**
 * Sends track info for a single item back to its activity.
 */
final class Audio47347InfoListener implements AudioCallbacks.Listener
{
    /** The activity that the listener is for. */
    final Audio47347 audio;
    
    /** The playlist item the info is for. */
    final AudioItem item;

    /**
     * Constructor - creates a listener instance for the passed activity and
     * playlist item.
     */
    Audio47347InfoListener(Audio47347 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public void onInfoReceived(TrackInfo2 trackInfo)
    {
        audio.trackInfoUpdate(item, trackInfo);
    }
    
    @Override
    public void onInfoStatus(String html, int colour)
    {
        // Only the -3 and -1 colour codes store their html as the last bad response.
        if (colour == -3 || colour == -1)
        {
            audio.lastBadHtml = html;
        }
    }
}
