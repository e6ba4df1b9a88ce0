/*
 * Download callback tied to one Audio46995 and one AudioItem. A successful StreamInfo goes back to
 * the outer object together with the item.
 */
package frog.makcrit.mak.plekenture;

final class Audio46995$16 implements HttpDownloader.DownloadCallback
{
    final Audio46995 outer;
    final AudioItem item;

    Audio46995$16(final Audio46995 audio, final AudioItem ai)
    {
        this.outer = audio;
        this.item = ai;
    }

    @Override
    public void onResult(StreamInfo info)
    {
        Audio46995.access$3300(this.outer, this.item, info);
    }

    @Override
    public void onError(String html, int errorType)
    {
        // Only error types -3 and -1 store the returned HTML in lastBadHtml; any other type is
        // ignored.
        switch (errorType) {
        case -3:
        case -1:
            this.outer.lastBadHtml = html;
            break;
        }
    }
}
