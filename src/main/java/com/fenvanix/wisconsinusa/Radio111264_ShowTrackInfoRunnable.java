/*
 * Runnable that removes dialog 3, then clears the activity's trackInfoTask and gettingTrackItem.
 * It fills the track-info fields from the captured item and opens dialog 2.
 */
package com.fenvanix.wisconsinusa;

/**
 * Fallback that shows only the item's title and description, with the other fields blank.
 */
final class Radio111264_ShowTrackInfoRunnable implements Runnable {
   final Radio111264 radio;
   final AudioItem item;

   Radio111264_ShowTrackInfoRunnable(Radio111264 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.gettingTrackItem = null;
      // owner is the same object as this.radio, and the local only shortens the assignments below.
      Radio111264 owner = this.radio;
      owner.trackInfoTitle = this.item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      // Set before showDialog(2), so the flag is already true when the dialog is shown.
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
