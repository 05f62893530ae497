/*
 * Forwards metadata fetch results for one AudioItem to Radio111264: a result is shown as track
 * info, and on error code -3 or -1 the returned HTML is stored in lastBadHtml.
 */
package com.fenvanix.wisconsinusa;

final class Radio111264_DownloadListener implements MetadataFetchTask.DownloadListener {
   final Radio111264 radio;
   final AudioItem item;

   Radio111264_DownloadListener(Radio111264 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ListenerStats result) {
      this.radio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // the page is only kept for these two error codes
      if (code != -3) {
         if (code != -1) {
            // Any other code leaves the previous lastBadHtml in place.
            return;
         }
      }

      this.radio.lastBadHtml = html;
   }
}
