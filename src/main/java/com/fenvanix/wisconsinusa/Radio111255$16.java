package com.fenvanix.wisconsinusa;

final class Radio111255$16 implements TrackInfoCallback {
   final Radio111255 radio;
   final AudioItem item;
   
   Radio111255$16(Radio111255 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      radio.removeDialog(3);
      Radio111255.access$5200(radio);
            
      radio.infoTitle = item.title;
      if (trackInfo != null) {
         radio.infoArtist = trackInfo.artist;
         radio.infoAlbum = trackInfo.album;
         radio.infoGenre = trackInfo.genre;
      } else {
         radio.infoArtist = "";
         radio.infoAlbum = "";
         radio.infoGenre = "";
      }
      radio.infoComment = "";
      radio.infoUrl = item.url;
      Radio111255.access$5000(radio);
      // Set before dialog 2 is shown, so the dialog finds the info ready.
      radio.trackInfoReady = true;
      Radio111255.access$5400(radio);
            
      radio.showDialog(2);
   }
}
