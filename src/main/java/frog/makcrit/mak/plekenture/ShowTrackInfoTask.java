/*
 * A Runnable that, when run, removes dialog 3, pauses and then plays audio, loads the owner's
 * track-info fields from one AudioItem and opens dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class ShowTrackInfoTask implements Runnable {
    
    final Audio48487 owner;
    final AudioItem item;
    
    ShowTrackInfoTask(Audio48487 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override public final void run() {
        owner.removeDialog(3);
        owner.pauseAudio();
        owner.playAudio();
        // Only the title and description come from the item; artist, album, year and the shoutcast
        // field are cleared to empty strings.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.audioUri();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
