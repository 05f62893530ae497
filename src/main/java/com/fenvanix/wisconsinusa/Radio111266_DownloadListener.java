package com.fenvanix.wisconsinusa;

final class Radio111266_DownloadListener implements MetadataFetchTask.DownloadListener {

  Radio111266_DownloadListener(Radio111266 this$0, AudioItem audioItem) {
    this.this$0 = this$0;
    item = audioItem;
  }

  @Override
  public final void onResult(ListenerStats result) {
    // Passes this listener's item along with the result.
    this$0.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -1 and -3 keep the message. Every other code is ignored.
    switch (code) {
      default:
        return;
      case -1:
      case -3:
        this$0.lastBadHtml = message;
        break;
    }
  }

  final AudioItem item;
  final Radio111266 this$0;
}
