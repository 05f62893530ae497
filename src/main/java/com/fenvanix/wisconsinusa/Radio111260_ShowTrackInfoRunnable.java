/*
 * Runnable that replaces dialog 3 with dialog 2 on the Radio111260 activity, filling the track
 * fields from the item alone.
 */
package com.fenvanix.wisconsinusa;

final class Radio111260_ShowTrackInfoRunnable implements Runnable {
   final Radio111260 radio;
   final AudioItem item;

   Radio111260_ShowTrackInfoRunnable(Radio111260 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This shows only the item's own title and description, with every lookup field blank.
      this.radio.removeDialog(3);
      // trackInfoTask and pendingTrackInfoItem are cleared as in Radio111260_TrackInfoCallback,
      // which ends the pending lookup.
      this.radio.trackInfoTask = null;
      this.radio.pendingTrackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The stored scroll offset is reset to 0 for the new content.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
