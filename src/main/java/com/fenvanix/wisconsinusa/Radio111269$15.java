package com.fenvanix.wisconsinusa;

final class Radio111269$15 implements MetadataFetchTask.DownloadListener {
  final Radio111269 outer;
  final AudioItem val$track;

  Radio111269$15(Radio111269 outer, AudioItem track) {
    this.outer = outer;
    this.val$track = track;
  }

  @Override
  public final void onStatsLoaded(ListenerStats listenerStats) {
    Radio111269.access$3100(this.outer, this.val$track, listenerStats);
  }
  
  @Override
  public final void onDownloadError(String html, int code) {
    // Only codes -3 and -1 record the page. Every other code is ignored.
    if (code != -3 && code != -1)
      return; 
    this.outer.lastBadHtml = html;
  }
}
