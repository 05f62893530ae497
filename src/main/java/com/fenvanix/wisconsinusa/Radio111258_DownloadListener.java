package com.fenvanix.wisconsinusa;

final class Radio111258_DownloadListener
  implements MetadataFetchTask.DownloadListener
{
  final Radio111258 this$0;
  final AudioItem val$a;
  
  Radio111258_DownloadListener(Radio111258 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }
  
  @Override
  public final void onResult(ListenerStats stats)
  {
    this.this$0.showTrackInfo(this.val$a, stats);
  }
  
  /**
   * Only codes -3 and -1 keep the response in lastBadHtml; any other failure is ignored.
   */
  @Override
  public final void onError(String response, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.this$0.lastBadHtml = response;
    }
  }
}
