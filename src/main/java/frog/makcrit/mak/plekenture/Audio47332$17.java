/*
 * Fills the activity's track-info fields for one item when track info arrives, then shows dialog 2
 * in place of dialog 3. Title and description always come from the item; artist, album and year
 * come from the info or are left blank when it is null, and the shoutcast field is always cleared.
 */
package frog.makcrit.mak.plekenture;

final class Audio47332$17 implements InfoCallback {
    final /* synthetic */ Audio47332 activity;
    final /* synthetic */ AudioItem item;

    Audio47332$17(Audio47332 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio47332.stopBlinkingText(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are updated only after every field is set, and showingTrackInfo is set before the
        // layout refresh.
        Audio47332.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio47332.refreshTrackInfoLayout(this.activity);
        this.activity.showDialog(2);
    }
}
