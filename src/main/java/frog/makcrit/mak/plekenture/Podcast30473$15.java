/*
 * Download callback for one audio item: error codes -3 and -1 keep the returned text on the owner
 * as lastBadHtml, and stream info goes to Podcast30473.showTrackInfo.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30473$15
  implements StreamInfoFetcher.DownloadCallback
{

  Podcast30473$15(Podcast30473 podcast30473, AudioItem audioitem)
  {
    owner = podcast30473;
    item = audioitem;
  }

  @Override
  public final void onError(String s, int i)
  {
    if (i == -3 || i == -1)
      owner.lastBadHtml = s;
  }

  @Override
  public final void onStreamInfo(StreamInfo streaminfo)
  {
    Podcast30473.showTrackInfo(owner, item, streaminfo);
  }

  final Podcast30473 owner;
  final AudioItem item;
}
