/*
 * Callback for a metadata fetch on one AudioItem: success hands the item and its StreamInfo to the
 * outer object, and failure keeps the HTML in lastBadHtml only for the statuses -3 and -1.
 */
package frog.makcrit.mak.plekenture;

final class Audio48415$16 implements MetadataFetchTask.DownloadCallback {
 final Audio48415 outer;final AudioItem item;

 
 Audio48415$16(Audio48415 audio,AudioItem item) {
  super();
  this.outer=audio;
  this.item=item;
 }

 @Override
 public final void onSuccess(StreamInfo info) {
  outer.getInfoSuccess(item,info);
 }

 
 @Override
 public final void onFailure(final String html, final int status) {
  // only a bad page or an exception keeps the received HTML
  switch(status) {
   case -3: 
   case -1: 
   break;
   default: 
   return;
  }
  outer.lastBadHtml=html;
 }

}
