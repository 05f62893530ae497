/*
 * Passes a metadata fetch result for one AudioItem to Radio111258: stats go to showTrackInfo, and
 * an error response with code -3 or -1 is kept in lastBadHtml, while other errors are dropped.
 */
package com.fenvanix.wisconsinusa;

final class Radio111258_DownloadListener
  implements MetadataFetchTask.DownloadListener
{
  final Radio111258 radio;
  final AudioItem item;
  
  Radio111258_DownloadListener(Radio111258 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ListenerStats stats)
  {
    this.radio.showTrackInfo(this.item, stats);
  }
  
  @Override
  public final void onError(String response, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.radio.lastBadHtml = response;
    }
  }
}
