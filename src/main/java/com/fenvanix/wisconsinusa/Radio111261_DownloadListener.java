/*
 * Forwards metadata fetch results for one audio item to the Radio111261 activity: a result goes to
 * showTrackInfo, error codes -1 and -3 store the raw response in lastBadHtml, and other codes are
 * ignored.
 */
package com.fenvanix.wisconsinusa;

final class Radio111261_DownloadListener implements MetadataFetchTask.DownloadListener {
  final Radio111261 radio;
  final AudioItem item;

  Radio111261_DownloadListener(Radio111261 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(ListenerStats stats) {
    radio.showTrackInfo(item, stats);
  }

  @Override
  public final void onError(String response, int code) {
    switch (code) {
    case -1:
    case -3:
      radio.lastBadHtml = response;
      break;
    }
  }
}
