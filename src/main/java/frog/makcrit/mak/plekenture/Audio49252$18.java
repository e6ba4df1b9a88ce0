/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and setting
 * every other track-info field to empty.
 */
package frog.makcrit.mak.plekenture;

final class Audio49252$18
   implements Runnable
{
   final Audio49252 owner;
   final AudioItem item;
   
   Audio49252$18(Audio49252 activity, AudioItem audioItem)
   {
      owner = activity;
      item = audioItem;
   }
   
   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Audio49252.clearTrackInfo(owner);
      Audio49252.prepareTrackInfoDialog(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // The text is refreshed after all the fields are set, so it reflects them.
      Audio49252.refreshTrackInfoText(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
