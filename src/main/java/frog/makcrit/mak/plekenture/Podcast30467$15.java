/*
 * Receives the result of a metadata fetch for one AudioItem: stream info is passed with that item
 * to Podcast30467.access$2700, and an error of type -3 or -1 stores its message in the podcast's
 * lastBadHtml, while other error types are ignored.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30467$15 implements MetadataFetchTask.DownloadCallback {
    final Podcast30467 podcast;
    final AudioItem item;

    Podcast30467$15(Podcast30467 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Podcast30467.access$2700(this.podcast, item, info);
    }

    @Override
    public final void onError(String error, int type) {
        switch (type) {
            case -3:
            case -1:
                // Only the most recent error message is kept.
                this.podcast.lastBadHtml = error;
                break;
        }
    }
}
