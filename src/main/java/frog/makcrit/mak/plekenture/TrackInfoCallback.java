/*
 * An InfoCallback bound to one AudioItem that copies the lookup result into the Podcast30466 track
 * fields and then opens dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class TrackInfoCallback implements InfoCallback {
    final Podcast30466 podcast;
    final AudioItem item;

    TrackInfoCallback(final Podcast30466 podcast, final AudioItem item) {
	this.podcast = podcast;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
	podcast.removeDialog(3);
	podcast.hideTrackInfoProgress();
	podcast.trackTitle = item.title;
	// A null info is allowed and gives empty strings for artist, album and year.
	if (info != null) {
	    podcast.trackArtist = info.artist;
	    podcast.trackAlbum = info.album;
	    podcast.trackYear = info.year;
	} else {
	    podcast.trackArtist = "";
	    podcast.trackAlbum = "";
	    podcast.trackYear = "";
	}
	podcast.trackShoutcast = "";
	podcast.trackDescription = item.description;
	// The fields are set before updateTrackDescription, updateOptionsMenu and showDialog, so those
	// calls see the new values.
	podcast.updateTrackDescription();
	podcast.showingTrackInfo = true;
	podcast.updateOptionsMenu();
	podcast.showDialog(2);
    }
}
