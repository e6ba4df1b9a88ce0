/*
 * Track-info callback that fills the owner's track-info fields from the item and an optional
 * TrackInfo, removes dialog 3, refreshes, and then shows dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30473$16 implements InfoCallback
{

  Podcast30473$16(Podcast30473 podcast30473, AudioItem audioitem)
  {
    owner = podcast30473;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    owner.removeDialog(3);
    Podcast30473.resetTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    // A null TrackInfo gives empty artist, album and year, while title and description always come
    // from the item.
    if (trackinfo != null)
    {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    } else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Podcast30473.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    Podcast30473.refreshTrackInfo(owner);
    owner.showDialog(2);
  }

  final Podcast30473 owner;
  final AudioItem item;
}
