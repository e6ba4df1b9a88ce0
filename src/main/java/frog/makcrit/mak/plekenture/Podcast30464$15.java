/*
 * Receives the outcome of a stream-info download for one AudioItem. Text from result types -3 or
 * -1 is saved on the owning Podcast30464 as lastBadHtml, other types are dropped, and stream info
 * is passed along with the item to access$2700.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30464$15 implements StreamInfoDownloader.DownloadCallback {
    final /* synthetic */ Podcast30464 this$0;
    final /* synthetic */ AudioItem val$ai;

    Podcast30464$15(Podcast30464 podcast30464, AudioItem audioItem) {
        this.this$0 = podcast30464;
        this.val$ai = audioItem;
    }

    @Override
    public final void onResult(String resultText, int resultType) {
        // only result types -3 and -1 keep the returned text
        if (resultType != -3) {
            if (resultType != -1) {
                return;
            }
        }
        this.this$0.lastBadHtml = resultText;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Podcast30464.access$2700(this.this$0, this.val$ai, streamInfo);
    }
}
