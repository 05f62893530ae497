/*
 * Passes a metadata fetch result for one audio item to the radio's track-info display. Error
 * status codes -3 and -1 store the error text in the radio's lastBadHtml field, and other codes
 * are ignored.
 */
package com.fenvanix.wisconsinusa;

final class Radio111255_DownloadListener implements MetadataFetchTask.DownloadListener {   
   final Radio111255 radio;
   final AudioItem item;
   
   Radio111255_DownloadListener(Radio111255 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void onResult(ListenerStats stats) {
      this.radio.showTrackInfo(
         this.item, 
         stats);
   }

   @Override
   public final void onError(String error, int statusCode) {
      switch (statusCode) { 
         case -3:
         case -1:
            // A problem occurred
            this.radio.lastBadHtml = error;
            break;
         default:
            break;
      }
   }
}
