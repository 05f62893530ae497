/*
 * Fills the radio's track-info fields for one item once the lookup ends, clearing the pending task
 * and item first, and then opens dialog 2. When trackInfo is null, artist, album and year are set
 * to empty strings, while title and description always come from the item.
 */
package com.fenvanix.wisconsinusa;

final class Radio111252_TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio111252 radio;
  final AudioItem item;

  Radio111252_TrackInfoCallback(Radio111252 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.metadataTask = null;
    this.radio.pendingTrackItem = null;
    this.radio.trackInfoTitle = this.item.title;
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
    // The scroll position is reset so the dialog opens at the top.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
