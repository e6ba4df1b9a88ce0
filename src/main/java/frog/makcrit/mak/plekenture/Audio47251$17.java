/*
 * Handles fetched track info for one audio item: it closes dialog 3, fills the owner's track-info
 * fields from the item and the info, then marks track info as shown and opens dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Audio47251$17
  implements InfoCallback
{
  final Audio47251 audio;
  final AudioItem item;

  Audio47251$17(Audio47251 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onInfoReceived(TrackInfo info)
  {
    this.audio.removeDialog(3);
    Audio47251.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio47251.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio47251.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
