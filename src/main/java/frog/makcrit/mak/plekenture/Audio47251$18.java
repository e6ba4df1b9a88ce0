/*
 * Shows track info for one audio item without fetched details: it closes dialog 3, takes title and
 * description from the item, blanks the other fields and opens dialog 2.
 */
package frog.makcrit.mak.plekenture;

final class Audio47251$18
  implements Runnable
{
  final Audio47251 audio;
  final AudioItem item;

  Audio47251$18(Audio47251 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio47251.access$5300(this.audio);
    // Here access$5500 runs before the fields are filled, not at the end as in Audio47251$17.
    Audio47251.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio47251.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
