/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3 and stopping
 * the refresh spinner, and blanks the artist, album, year and shoutcast fields. It sets the same
 * fields as the info callback does for a null result, but stops the spinner before assigning them.
 */
package frog.makcrit.mak.plekenture;

final class Audio48313ResetTask implements Runnable
{
  final Audio48313 outer;
  final AudioItem item;

  Audio48313ResetTask(Audio48313 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);

    outer.clearTrackInfoState();

    outer.stopRefreshSpinner();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.updateTrackInfoView();
    outer.showingTrackInfo = true;

    outer.showDialog(2);
  }
}
