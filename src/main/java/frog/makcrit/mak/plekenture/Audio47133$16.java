/*
 * Callback for a metadata fetch on one audio item: stream info opens the outer screen's track info
 * dialog for that item, and an error with code -3 or -1 records the failing URL.
 */
package frog.makcrit.mak.plekenture;

final class Audio47133$16
    implements MetadataFetchTask.DownloadCallback
{

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.showTrackInfoDialog(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i != -3 && i != -1);
        else
        {
            outer.lastFailedUrl = s;
        }
    }

    Audio47133$16(Audio47133 audio47133, AudioItem audioitem)
    {
        outer = audio47133;
        item = audioitem;
    }

    final Audio47133 outer;
    final AudioItem item;
}
