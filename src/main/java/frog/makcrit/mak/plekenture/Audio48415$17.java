/*
 * Shows track info for one item: removes dialog 3, fills the outer object's track info fields from
 * the item and the received TrackInfo, with empty strings when it is null, then marks the info as
 * showing and opens dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Audio48415$17 implements InfoCallback {
 final Audio48415 outer;final AudioItem item;

 
 Audio48415$17(Audio48415 audio,AudioItem item) {
  super();
  this.outer=audio;
  this.item=item;
 }

 @Override
 public final void onTrackInfo(final TrackInfo trackInfo) {
  outer.removeDialog(3);
  outer.hideTrackInfoDialog();
  outer.trackInfoTitle=item.title;
  if(trackInfo!=null) {
   outer.trackInfoArtist=trackInfo.artist;
   outer.trackInfoAlbum=trackInfo.album;
   outer.trackInfoYear=trackInfo.year;
  } else {
   outer.trackInfoArtist="";
   outer.trackInfoAlbum="";
   outer.trackInfoYear="";
  }
  outer.trackInfoShoutcast="";
  outer.trackInfoDescription=item.description;
  outer.trackInfoDialogContentChanged();
  outer.showingTrackInfo=true;
  outer.updateStatusText();
  outer.showDialog(2);
 }

}
