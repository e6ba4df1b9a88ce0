/*
 * Runnable that opens dialog 2 for one AudioItem, showing only its title and description and
 * leaving artist, album, year and the shoutcast field empty.
 */
package frog.makcrit.mak.plekenture;

final class Audio51673$18 implements Runnable {
   final Audio51673 this$0;
   final AudioItem val$item;

   Audio51673$18(Audio51673 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.val$item = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      // Unlike the track-info callback, this prepares the views before the fields are filled.
      this.this$0.prepareTrackInfoViews();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
