/*
 * Fills the owner's track-info fields for one AudioItem and then shows dialog 2, after first
 * removing dialog 3. The title and description always come from the item, and the artist, album
 * and year come from info, or are blank when info is null.
 */
package frog.makcrit.mak.plekenture;

final class AudioItemInfoCallback implements TrackInfoCallback
{
	final Audio47377 owner;
	final AudioItem item;

	AudioItemInfoCallback(Audio47377 activity,
					   AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

    @Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);

		owner.clearTrackInfoViews();

		owner.trackInfoTitle = item.title;
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		// The flag is set before the dialog is refreshed and shown.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}
}
