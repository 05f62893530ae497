/*
 * Listener for a MetadataFetchTask on one captured track. A result goes to showTrackInfo with that
 * track, and an error may store the returned page.
 */
package com.fenvanix.wisconsinusa;

final class Radio111269_DownloadListener implements MetadataFetchTask.DownloadListener {
  final Radio111269 outer;
  final AudioItem item;

  Radio111269_DownloadListener(Radio111269 outer, AudioItem track) {
    this.outer = outer;
    this.item = track;
  }

  @Override
  public final void onResult(ListenerStats listenerStats) {
    this.outer.showTrackInfo(this.item, listenerStats);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 record the page. Every other code is ignored.
    if (code != -3 && code != -1)
      return; 
    // This replaces any page stored by an earlier error.
    this.outer.lastBadHtml = html;
  }
}
