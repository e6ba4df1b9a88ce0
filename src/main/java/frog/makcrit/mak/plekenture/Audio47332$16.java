/*
 * Passes the result of a metadata fetch for one item back to the activity: stream info that
 * arrives goes to Audio47332.access$3300 together with the item, an error with code -3 or -1
 * stores the filename in the activity's failedFilename, and other codes are ignored.
 */
package frog.makcrit.mak.plekenture;

final class Audio47332$16 implements MetadataFetchTask.DownloadCallback {
    final /* synthetic */ Audio47332 activity;
    final /* synthetic */ AudioItem item;

    Audio47332$16(Audio47332 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(StreamInfo info) {
        Audio47332.access$3300(this.activity, this.item, info);
    }

    @Override
    public final void onError(String filename, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.failedFilename = filename;
        }
    }
}
