/*
 * Forwards stream info from the metadata fetcher to Audio48313.showTrackInfo for its item, and
 * keeps page HTML in lastInfoHtml only for the two result codes checked below, ignoring every
 * other result.
 */
package frog.makcrit.mak.plekenture;

final class Audio48313MetadataListener implements MetadataFetcher.DownloadCallback
{
  final Audio48313 outer;
  final AudioItem item;

  Audio48313MetadataListener(Audio48313 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    outer.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onPageResult(String html, int contentLength)
  {
    // lehe tekst jäetakse meelde ainult koodide -3 ja -1 korral
    if(contentLength == -3
        || contentLength == -1)
    {
      outer.lastInfoHtml = html;
    }
  }
}
