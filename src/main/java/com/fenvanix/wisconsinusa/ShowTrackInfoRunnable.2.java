package com.fenvanix.wisconsinusa;

/**
 * Shows dialog 2 from the item alone. Artist, album, year and shoutcast are always blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
 final Radio111276 radio;
 final AudioItem item;

 ShowTrackInfoRunnable(Radio111276 radio, AudioItem item)
 {
  this.radio = radio;
  this.item = item;
 }

 @Override
 public final void run()
 {
  radio.removeDialog(3);
  Radio111276.access$5200(radio);
  Radio111276.access$5400(radio);
  radio.trackInfoTitle = item.title;
  radio.trackInfoArtist = "";
  radio.trackInfoAlbum = "";
  radio.trackInfoYear = "";
  radio.trackInfoShoutcast = "";
  radio.trackInfoDescription = item.description;
  Radio111276.access$5000(radio);
  radio.showingTrackInfo = true;
  radio.showDialog(2);
 }
}
