package com.fenvanix.wisconsinusa;

final class Radio111260$15 implements TrackLookup.ResultListener {
   final Radio111260 radio;
   final AudioItem item;

   Radio111260$15(Radio111260 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackResult trackResult) {
      this.radio.showTrackInfo(this.item, trackResult);
   }

   @Override
   public final void onError(String html, int resultCode) {
      // Only codes -3 and -1 keep the returned html; other codes are ignored.
      switch(resultCode) {
      case -3:
      case -1:
         this.radio.lastBadHtml = html;
         return;
      }
   }
}
