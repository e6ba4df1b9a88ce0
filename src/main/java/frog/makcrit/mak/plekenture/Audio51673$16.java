/*
 * Listener bound to an Audio51673 and one AudioItem. It keeps a bad-HTML result on the Audio51673
 * only for result codes -3 and -1, and it shows stream info for that item.
 */
package frog.makcrit.mak.plekenture;

final class Audio51673$16 implements AudioCallbacks.Listener {
   final Audio51673 this$0;
   final AudioItem val$item;

   Audio51673$16(Audio51673 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.val$item = audioItem;
   }

   @Override
   public final void onBadHtml(String badHtml, int resultCode) {
      if(resultCode != -3 && resultCode != -1) {
         ;
      } else {
         this.this$0.lastBadHtml = badHtml;
      }
   }

   @Override
   public final void onStreamInfo(TrackInfo2 streamInfo) {
      this.this$0.showTrackInfo(this.val$item, streamInfo);
   }
}
