/*
 * Callback bound to one Podcast30471 and one AudioItem: stream info is forwarded with both to
 * Podcast30471.access$2700, and a failure with code -3 or -1 keeps the failure string in
 * owner.lastBadHtml.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30471$15 implements MetadataFetchTask.DownloadCallback {
    final Podcast30471 owner;
    final AudioItem item;

    Podcast30471$15(Podcast30471 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Podcast30471.access$2700(owner, item, streamInfo);
    }

    @Override
    public final void onDownloadFailed(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = str;
                return;
            // Any other failure code is dropped without touching the owner.
            default:
                return;
        }
    }
}
