/*
 * Relays one item's metadata fetch back to its Audio49252 owner.
 */
package frog.makcrit.mak.plekenture;

final class Audio49252$16
   implements MetadataFetchTask.DownloadCallback
{
   final Audio49252 owner;
   final AudioItem item;
   
   Audio49252$16(Audio49252 activity, AudioItem audioItem)
   {
      owner = activity;
      item = audioItem;
   }
   
   @Override
   public final void onResult(StreamInfo streamInfo)
   {
      Audio49252.showTrackInfo(owner, item, streamInfo);
   }

   @Override
   public final void onPathSelected(String path, int encoding)
   {
      // Only encodings -3 and -1 record the path, as lastBadHtml; other encodings are ignored.
      if ((encoding == -3) || (encoding == -1))
      {
         owner.lastBadHtml = path;
      }
   }
}
