package com.fenvanix.wisconsinusa;

/**
 * Fallback that shows only the item's title and description, with the other fields blank.
 */
final class Radio111264$17 implements Runnable {
   final Radio111264 radio;
   final AudioItem item;

   Radio111264$17(Radio111264 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.resetTrackInfo();
      // The views are refreshed before the fields are set here, unlike the info callback.
      this.radio.refreshTrackInfoViews();
      Radio111264 owner = this.radio;
      owner.trackInfoTitle = this.item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.description;
      this.radio.prepareTrackInfoDialog();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
