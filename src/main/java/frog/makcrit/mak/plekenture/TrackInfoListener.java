/*
 * Passes received track info, along with the item it was requested for, to
 * Audio47366.showTrackInfo.
 */
package frog.makcrit.mak.plekenture;

final class TrackInfoListener implements AudioCallbacks.Listener {
	final AudioItem item;
	final Audio47366 audio;

	TrackInfoListener(Audio47366 instance, AudioItem item1) {
		audio = instance;
		item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		Audio47366.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onHtmlError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}

}
