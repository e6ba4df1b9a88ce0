/*
 * Fallback that shows dialog 2 with only the item's title and description, blanking the other
 * track-info fields.
 */
package frog.makcrit.mak.plekenture;

final class Podcast30473$17
  implements Runnable
{

  Podcast30473$17(Podcast30473 podcast30473, AudioItem audioitem)
  {
    owner = podcast30473;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Podcast30473.resetTrackInfo(owner);
    // Unlike the TrackInfo callback, this calls refreshTrackInfo before the fields are set rather
    // than after the views are updated.
    Podcast30473.refreshTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Podcast30473.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Podcast30473 owner;
  final AudioItem item;
}
