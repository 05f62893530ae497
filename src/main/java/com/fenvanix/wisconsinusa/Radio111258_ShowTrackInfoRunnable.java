/*
 * Runnable that replaces dialog 3 with dialog 2 for one item, filling the Radio111258 activity's
 * track fields from the item alone.
 */
package com.fenvanix.wisconsinusa;

final class Radio111258_ShowTrackInfoRunnable
  implements Runnable
{
  final Radio111258 radio;
  final AudioItem item;
  
  Radio111258_ShowTrackInfoRunnable(Radio111258 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Fallback that shows only the item's title and description, with every other track field
   * cleared.
   */
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Clears trackInfoTask and pendingTrackItem, the same pair that Radio111258_TrackInfoCallback
    // clears, so no lookup stays recorded as pending.
    this.radio.trackInfoTask = null;
    this.radio.pendingTrackItem = null;
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.trackInfoShowing = true;
    this.radio.showDialog(2);
  }
}
