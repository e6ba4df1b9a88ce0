/*
 * Passes MetadataFetchTask callbacks for one AudioItem back to its Audio48487 owner: stream info
 * is shown for that item, and the result text for codes -3 and -1 is kept in owner.lastBadHtml.
 */
package frog.makcrit.mak.plekenture;

final class AudioItemCallback implements MetadataFetchTask.DownloadCallback {
    
    final Audio48487 owner;
    final AudioItem item;
    
    AudioItemCallback(Audio48487 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override public final void onStreamInfo(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }
    
    @Override public final void onDownloadResult(String result, int successCode) {
        // All other success codes are ignored.
        switch (successCode) {
        case -3:
        case -1:
            owner.lastBadHtml = result;
            break;
        }
    }
}
