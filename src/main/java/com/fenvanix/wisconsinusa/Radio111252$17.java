package com.fenvanix.wisconsinusa;

final class Radio111252$17
  implements Runnable
{
  final Radio111252 radio;
  final AudioItem item;

  Radio111252$17(Radio111252 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Fallback that shows dialog 2 with only the item's title and description; every other field is
   * emptied.
   */
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio111252.access$5200(this.radio);
    Radio111252.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio111252.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
