/*
 * Passes a finished metadata fetch to the outer activity's track display, and stores paths
 * reported with update codes -3 or -1 as its lastPageHtml; other codes are ignored.
 */
package frog.makcrit.mak.plekenture;

/** Receives the result of a metadata fetch and path updates. */ 
 final class Audio48540$16 implements MetadataFetchTask.DownloadCallback {
	 final Audio48540 outer;
	 final AudioItem item;
	 
	 Audio48540$16(Audio48540 outer, AudioItem item) {
		 this.outer = outer;
		 this.item = item;
	 }

	@Override
	public final void onResult(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
		}

	@Override
	public final void onPathChanged(String path, int updateCode) {
		switch (updateCode) {
		case -3:
		case -1:
			outer.lastPageHtml = path;
			break;
		default:
			break;
		}
	}

}
