/*
 * Runnable that replaces dialog 3 with dialog 2 on the Radio111252 activity, first writing the
 * item's title and description into the activity's track-info fields.
 */
package com.fenvanix.wisconsinusa;

final class Radio111252_ShowTrackInfoRunnable
  implements Runnable
{
  final Radio111252 radio;
  final AudioItem item;

  Radio111252_ShowTrackInfoRunnable(Radio111252 radio, AudioItem item)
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
    // Clearing metadataTask and pendingTrackItem ends the pending lookup, the same pair that
    // Radio111252_TrackInfoCallback clears.
    this.radio.metadataTask = null;
    this.radio.pendingTrackItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
