/*
 * Fills the owner's track-info fields for one audio item when track info arrives, then replaces
 * dialog 3 with dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Audio49252$17
   implements InfoCallback
{
   final Audio49252 owner;
   final AudioItem item;
   
   Audio49252$17(Audio49252 activity, AudioItem audioItem)
   {
      owner = activity;
      item = audioItem;
   }
   
   @Override
   public final void onInfoReceived(TrackInfo trackInfo)
   {
      owner.removeDialog(3);
      Audio49252.clearTrackInfo(owner);
      owner.trackInfoTitle = item.title;
      // A null trackInfo still shows the dialog, with an empty artist, album and year, so the
      // item's title and description always appear.
      if (trackInfo != null)
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio49252.refreshTrackInfoText(owner);
      owner.showingTrackInfo = true;
      Audio49252.prepareTrackInfoDialog(owner);
      owner.showDialog(2);
   }
}
