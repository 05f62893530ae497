package com.fenvanix.wisconsinusa;

final class Radio111260$16 implements TrackInfoCallback {
   final Radio111260 radio;
   final AudioItem item;

   Radio111260$16(Radio111260 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
      // year blank.
      this.radio.removeDialog(3);
      this.radio.resetTrackInfoState();
      this.radio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // All fields are set first so the refreshed views read the new values.
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.prepareTrackInfoDialog();
      this.radio.showDialog(2);
   }
}
