package com.fenvanix.wisconsinusa;

final class Radio111252$16
  implements TrackInfoCallback
{
  final Radio111252 radio;
  final AudioItem item;

  Radio111252$16(Radio111252 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.radio.removeDialog(3);
    Radio111252.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Without info, artist, album and year are emptied so values from a previous track do not
    // remain.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio111252.access$5000(this.radio);
    // Set before showDialog(2).
    this.radio.showingTrackInfo = true;
    Radio111252.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
