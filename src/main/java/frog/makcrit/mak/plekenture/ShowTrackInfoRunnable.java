/*
 * Shows the track-info dialog for an item using only its title and description, with every other
 * field blank. Unlike AudioItemInfoCallback, it refreshes the dialog before the fields are filled.
 */
package frog.makcrit.mak.plekenture;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio47377 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio47377 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.clearTrackInfoViews();

		owner.refreshTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
