/*
 * Passes a metadata fetch result for one audio item to the radio's showTrackInfo, and keeps the
 * message of error codes -1 and -3 in lastBadHtml; any other error code is ignored.
 */
package com.fenvanix.wisconsinusa;

final class Radio111266_DownloadListener implements MetadataFetchTask.DownloadListener {

  Radio111266_DownloadListener(Radio111266 radio, AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
  }

  @Override
  public final void onResult(ListenerStats result) {
    radio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String message, int code) {
    switch (code) {
      default:
        return;
      case -1:
      case -3:
        radio.lastBadHtml = message;
        break;
    }
  }

  final AudioItem item;
  final Radio111266 radio;
}
