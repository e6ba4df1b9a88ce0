/*
 * Download callback bound to one AudioItem. A loaded StreamInfo goes, together with the item, to
 * Audio46800.access$3300. An error with code -3 or -1 stores the failing url in outer.lastBadHtml,
 * and other codes are ignored.
 */
package frog.makcrit.mak.plekenture;

final class Audio46800$16 implements StreamInfoLoader.DownloadCallback {
    final Audio46800 outer;
    final AudioItem val$item;

    Audio46800$16(final Audio46800 outer, AudioItem item) {
        this.outer = outer;
        val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio46800.access$3300(outer, val$item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = url;
        }
    }
}
