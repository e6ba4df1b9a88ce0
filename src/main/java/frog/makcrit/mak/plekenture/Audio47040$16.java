/*
 * Download callback bound to one Audio47040 and AudioItem: stream info is passed to showTrackInfo
 * for that item. Errors with codes -3 or -1 store the reported string in the activity's lastUrl,
 * and other codes are ignored.
 */
package frog.makcrit.mak.plekenture;

final class Audio47040$16
    implements MetadataFetchTask.DownloadCallback
{

    final Audio47040 activity;
    final AudioItem item;

    Audio47040$16(Audio47040 audio47040, AudioItem audioitem)
    {
        activity = audio47040;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i) 
        {
            case -3: 
            case -1: 
                activity.lastUrl = s;
                // fall through

            default:
                break;
        }
    }
}
