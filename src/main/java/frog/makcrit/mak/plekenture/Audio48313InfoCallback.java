/*
 * Takes a track-info lookup result and fills the Audio48313 track-info fields from it, using the
 * AudioItem's title and description, while a null result blanks artist, album and year. It closes
 * dialog 3 first, then refreshes the view, marks the info as showing, stops the spinner and opens
 * dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Audio48313InfoCallback implements InfoCallback
{
  final Audio48313 outer;
  final AudioItem item;

  Audio48313InfoCallback(Audio48313 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.clearTrackInfoState();
    outer.trackInfoTitle = item.title;
    if(trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";

    outer.trackInfoDescription = item.description;

    outer.updateTrackInfoView();
    outer.showingTrackInfo = true;

    outer.stopRefreshSpinner();

    outer.showDialog(2);
  }
}
