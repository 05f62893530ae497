/*
 * Fallback for showing one item's track info without a lookup result. It also clears the pending
 * lookup state, gettingTrackInfoTask and gettingTrackInfoItem.
 */
package com.fenvanix.wisconsinusa;

/**
 * Shows dialog 2 from the item alone. Artist, album, year and shoutcast are always blank.
 */
final class Radio111276_ShowTrackInfoRunnable implements Runnable
{
 final Radio111276 radio;
 final AudioItem item;

 Radio111276_ShowTrackInfoRunnable(Radio111276 radio, AudioItem item)
 {
  this.radio = radio;
  this.item = item;
 }

 @Override
 public final void run()
 {
  // Dialog 3 is removed first. Every field is then set before showDialog, so none keeps a value
  // from an earlier item.
  radio.removeDialog(3);
  radio.gettingTrackInfoTask = null;
  radio.gettingTrackInfoItem = null;
  radio.trackInfoTitle = item.title;
  radio.trackInfoArtist = "";
  radio.trackInfoAlbum = "";
  radio.trackInfoYear = "";
  radio.trackInfoShoutcast = "";
  radio.trackInfoDescription = item.description;
  radio.trackInfoScrollY = 0;
  radio.showingTrackInfo = true;
  radio.showDialog(2);
 }
}
