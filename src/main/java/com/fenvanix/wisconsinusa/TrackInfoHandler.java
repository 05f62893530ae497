/*
 * Receives the result of a track-info lookup, clears the activity's record of the pending request,
 * and copies the item's title and description plus any artist, album and year into the activity
 * before opening dialog 2. A null result leaves those three fields empty.
 */
package com.fenvanix.wisconsinusa;

// Fills the track info dialog with the received details
final class TrackInfoHandler implements TrackInfoCallback
{
 final AudioItem item;
 final Radio111276 radio;

 TrackInfoHandler(Radio111276 radio, AudioItem item)
 {
  this.radio = radio;
  this.item = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo info)
 {
  radio.removeDialog(3);
  radio.gettingTrackInfoTask = null;
  radio.gettingTrackInfoItem = null;
  radio.trackInfoTitle = item.title;
  if(info != null)
  {
   radio.trackInfoArtist = info.artist;
   radio.trackInfoAlbum = info.album;
   radio.trackInfoYear = info.year;
  }
  else
  {
   radio.trackInfoArtist = "";
   radio.trackInfoAlbum = "";
   radio.trackInfoYear = "";
  }
  radio.trackInfoShoutcast = "";
  radio.trackInfoDescription = item.description;
  radio.trackInfoScrollY = 0;
  radio.showingTrackInfo = true;
  radio.showDialog(2);
 }
}
