/*
 * Shows track info for an item that has no fetched metadata. Title and description come from the
 * item, while artist, album, year and shoutcast are blanked. The progress, menu and description
 * views are refreshed before dialog 3 is swapped for dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class TrackInfoRefreshTask implements Runnable {
    final Podcast30466 podcast;
    final AudioItem item;

    TrackInfoRefreshTask(final Podcast30466 podcast, final AudioItem item) {
	this.podcast = podcast;
	this.item = item;
    }

    @Override
    public final void run() {
	podcast.removeDialog(3);
	podcast.hideTrackInfoProgress();
	podcast.updateOptionsMenu();
	podcast.trackTitle = item.title;
	podcast.trackArtist = "";
	podcast.trackAlbum = "";
	podcast.trackYear = "";
	podcast.trackShoutcast = "";
	podcast.trackDescription = item.description;
	podcast.updateTrackDescription();
	podcast.showingTrackInfo = true;
	podcast.showDialog(2);
    }
}
