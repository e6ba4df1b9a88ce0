/*
 * Passes one audio item's metadata download results to its owning Audio47251: downloaded stream
 * info goes on with the item, and statuses -1 and -3 store the URL in lastFailedUrl.
 */
package frog.makcrit.mak.plekenture;

final class Audio47251$16
  implements MetadataFetchTask.DownloadCallback
{
  final Audio47251 audio;
  final AudioItem item;

  Audio47251$16(Audio47251 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(StreamInfo info)
  {
    Audio47251.access$3300(this.audio, this.item, info);
  }

  @Override
  public final void onDownloadStatus(String url, int status)
  {
    // Only these two status codes record the URL.
    if ((status != -3) && (status != -1))
      return;
    // Each matching call overwrites the URL kept from an earlier one.
    this.audio.lastFailedUrl = url;
  }
}
