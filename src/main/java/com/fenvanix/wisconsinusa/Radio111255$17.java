package com.fenvanix.wisconsinusa;

final class Radio111255$17 implements Runnable {
   final Radio111255 radio;
   final AudioItem item;
   
   Radio111255$17(Radio111255 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback path: only the item's title and URL are known, and every other field is blanked.
      radio.removeDialog(3);
      Radio111255.access$5200(radio);
      Radio111255.access$5400(radio);
            
      radio.infoTitle = item.title;
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoGenre = "";
      radio.infoComment = "";
      radio.infoUrl = item.url;
      Radio111255.access$5000(radio);
            
      radio.trackInfoReady = true;
      radio.showDialog(2);
   }
}
