/*
 * Passes fetched stream info for one AudioItem to Audio51674.access$3300, and on errors -1 and -3
 * stores the returned HTML in lastBadHtml.
 */
package frog.makcrit.mak.plekenture;

final class Audio51674$16 implements StreamInfoFetcher.DownloadCallback {
	
	final AudioItem item;
	
	Audio51674$16(Audio51674 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
 	@Override
 	public final void onStreamInfo(StreamInfo info) {
 		Audio51674.access$3300(audio, item, info);
	}	
 	
 	@Override
 	public final void onError(String html, int error) {
 		// Both cases share the one body, and any other error code is ignored.
 		switch (error) {
 		case (-1) :
 		case (-3) :
 			audio.lastBadHtml = html;
 		}
 	}
 	
 	final Audio51674 audio;
}
