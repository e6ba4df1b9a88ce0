/*
 * Fills the owner's track-info fields when track info arrives. Title and description always come
 * from the item; artist, album and year come from the TrackInfo, or are blank when it is null.
 * Audio is paused while the fields change, then resumed, and dialog 3 is swapped for dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class TrackInfoCallback implements InfoCallback {
    
    final Audio48487 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio48487 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.pauseAudio();
        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.audioUri();
        owner.showingTrackInfo = true;
        owner.playAudio();
        owner.showDialog(2);
    }
}
