/*
 * Forwards metadata fetch results to the owner: loaded stream info goes to showTrackInfo, and the
 * string is saved as lastMetadataHtml only for result codes -3 and -1.
 */
package frog.makcrit.mak.plekenture;

final class ResultListener implements MetadataFetchTask.DownloadCallback {
    final AudioItem item;
    final Audio48542 owner;

    ResultListener(Audio48542 audio48542, AudioItem audioitem) {
        owner = audio48542;
        item = audioitem;
    }

    @Override
    public final void onItemLoaded(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onResultCode(String s, int i) {
        if (i == -3 || i == -1)
            owner.lastMetadataHtml = s;
    }
}
