/*
 * When run, fills the radio screen's track info fields from the item alone, with the item's
 * address as the description and blank artist, album, year and shoutcast, then closes dialog 3 and
 * opens dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111255_ShowTrackInfoRunnable implements Runnable {
   final Radio111255 radio;
   final AudioItem item;
   
   Radio111255_ShowTrackInfoRunnable(Radio111255 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.pendingTask = null;
      radio.pendingTrackItem = null;
            
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      // No tags are read here, so the address is the only detail shown after the title.
      radio.trackInfoDescription = item.uri;
      radio.trackInfoScrollY = 0;
            
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
