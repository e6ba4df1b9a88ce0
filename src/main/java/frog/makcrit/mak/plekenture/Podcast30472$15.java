/*
 * Callback for one item: it passes the stream info to this$0.showTrackInfo, and on error code -3
 * or -1 it stores the error text in lastBadHtml.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30472$15 implements MetadataFetchTask.DownloadCallback {
    final Podcast30472 this$0;
    final AudioItem val$item;

    Podcast30472$15(Podcast30472 podcast,
            AudioItem audioitem) {
        this.this$0 = podcast;
        this.val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        this$0.showTrackInfo(val$item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
