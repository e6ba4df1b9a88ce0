/*
 * Passes callbacks for one AudioItem to the owning Audio47377: stream info goes to showTrackInfo,
 * and a fetch error may keep the returned page text.
 */
package frog.makcrit.mak.plekenture;

final class AudioItemListener implements AudioCallbacks.Listener
{
	final Audio47377 owner;
	final AudioItem item;

	AudioItemListener(Audio47377 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(TrackInfo2 info)
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onFetchError(String html, int errorCode)
	{
		// the page text is only kept for error codes -3 and -1
		switch(errorCode)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		// Any other error code leaves lastBadHtml as it was.
		default:
			break;
		}
	}
}
