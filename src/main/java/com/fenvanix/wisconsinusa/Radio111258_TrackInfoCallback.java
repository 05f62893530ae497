/*
 * Takes looked-up track info for one AudioItem, copies it into Radio111258's track fields, clears
 * the pending lookup and shows dialog 2 in place of dialog 3.
 */
package com.fenvanix.wisconsinusa;

final class Radio111258_TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio111258 radio;
  final AudioItem item;
  
  Radio111258_TrackInfoCallback(Radio111258 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.pendingTrackItem = null;
    this.radio.trackTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and year beside the item's
    // own title and description.
    if (trackInfo != null)
    {
      this.radio.trackArtist = trackInfo.artist;
      this.radio.trackAlbum = trackInfo.album;
      this.radio.trackYear = trackInfo.year;
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    // The shoutcast field is always cleared, since this path fills only file-based track details.
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.trackInfoShowing = true;
    this.radio.showDialog(2);
  }
}
