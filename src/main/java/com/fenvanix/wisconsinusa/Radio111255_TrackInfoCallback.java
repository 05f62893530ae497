/*
 * Callback that receives one item's lookup result, copies it into the Radio111255 activity's
 * track-info fields and replaces dialog 3 with dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111255_TrackInfoCallback implements TrackInfoCallback {
   final Radio111255 radio;
   final AudioItem item;
   
   Radio111255_TrackInfoCallback(Radio111255 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      radio.removeDialog(3);
      // Clearing pendingTask and pendingTrackItem ends the pending lookup, the same pair that
      // Radio111255_ShowTrackInfoRunnable clears.
      radio.pendingTask = null;
      radio.pendingTrackItem = null;
            
      radio.trackInfoTitle = item.title;
      if (trackInfo != null) {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      // Unlike the fallback runnable, which shows item.uri, this path shows item.description.
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      // Set before dialog 2 is shown, so the dialog finds the info ready.
      radio.showingTrackInfo = true;
            
      radio.showDialog(2);
   }
}
