/*
 * Listener for one item's metadata fetch on Radio111260 that forwards results to showTrackInfo
 * with that item and keeps failure text for some codes.
 */
package com.fenvanix.wisconsinusa;

final class Radio111260_DownloadListener implements MetadataFetchTask.DownloadListener {
   final Radio111260 radio;
   final AudioItem item;

   Radio111260_DownloadListener(Radio111260 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ListenerStats trackResult) {
      this.radio.showTrackInfo(this.item, trackResult);
   }

   @Override
   public final void onError(String html, int resultCode) {
      // Only codes -3 and -1 keep the returned html; other codes are ignored.
      switch(resultCode) {
      case -3:
      case -1:
         this.radio.lastBadHtml = html;
         // Each matching error overwrites lastBadHtml, so only the latest text is kept.
         return;
      }
   }
}
