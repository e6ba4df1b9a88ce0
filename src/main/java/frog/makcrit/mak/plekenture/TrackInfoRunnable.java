/*
 * Shows track info using only the item's title and description, with the artist, album, year and
 * shoutcast fields blank. It closes dialog 3 and the progress indicator before opening dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio48542 owner;

    TrackInfoRunnable(Audio48542 audio48542, AudioItem audioitem) {
        owner = audio48542;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.dismissProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
