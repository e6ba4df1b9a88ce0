/*
 * Runnable that removes dialog 3, refreshes the status text, then opens dialog 2 with only the
 * item's title and description, leaving the artist, album, year and Shoutcast fields empty.
 */
package frog.makcrit.mak.plekenture;

final class Audio48415$18 implements Runnable {
 final Audio48415 outer;final AudioItem item;

 
 Audio48415$18(Audio48415 audio,AudioItem item) {
  super();
  this.outer=audio;
  this.item=item;
 }

 @Override
 public final void run() {
  outer.removeDialog(3);
  outer.hideTrackInfoDialog();
  outer.updateStatusText();
  outer.trackInfoTitle=item.title;
  outer.trackInfoArtist="";
  outer.trackInfoAlbum="";
  outer.trackInfoYear="";
  outer.trackInfoShoutcast="";
  outer.trackInfoDescription=item.description;
  outer.trackInfoDialogContentChanged();
  outer.showingTrackInfo=true;
  outer.showDialog(2);
 }

}
