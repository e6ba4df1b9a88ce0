/*
 * Fills the owner's track info fields once info arrives, using blanks when trackInfo is null, then
 * refreshes the text and swaps dialog 3 for dialog 2. The title and description always come from
 * the item, and the shoutcast field is always cleared. updateTrackInfoText runs only after every
 * field is set.
 */
package frog.makcrit.mak.plekenture;

final class TrackInfoCallback implements InfoCallback {
    final AudioItem item;
    final Audio48542 owner;

    TrackInfoCallback(Audio48542 audio48542, AudioItem audioitem) {
        owner = audio48542;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.dismissProgress();
        owner.showDialog(2);
    }
}
