package com.fenvanix.wisconsinusa;

final class Radio111260$17 implements Runnable {
   final Radio111260 radio;
   final AudioItem item;

   Radio111260$17(Radio111260 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This shows only the item's own title and description, with every lookup field blank.
      this.radio.removeDialog(3);
      this.radio.resetTrackInfoState();
      this.radio.prepareTrackInfoDialog();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
