/*
 * Shows dialog 2 in place of dialog 3 for an item, using only its title and description and
 * leaving the artist, album, year and shoutcast fields blank.
 */
package frog.makcrit.mak.plekenture;

final class Audio47332$18 implements Runnable {
    final /* synthetic */ Audio47332 activity;
    final /* synthetic */ AudioItem item;

    Audio47332$18(Audio47332 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio47332.stopBlinkingText(this.activity);
        // Here, unlike in the info callback, the layout is refreshed before the fields change and
        // before showingTrackInfo becomes true.
        Audio47332.refreshTrackInfoLayout(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio47332.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
