/*
 * Track-info callback for one AudioItem. It replaces dialog 3 with dialog 2 after filling the
 * Audio51673's track-info fields: title and description come from the item, and artist, album and
 * year come from the result.
 */
package frog.makcrit.mak.plekenture;

final class Audio51673$17 implements TrackInfoCallback {
   final Audio51673 this$0;
   final AudioItem val$item;

   Audio51673$17(Audio51673 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.val$item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result still opens the dialog, with artist, album and year left empty.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoViews();
      this.this$0.showDialog(2);
   }
}
