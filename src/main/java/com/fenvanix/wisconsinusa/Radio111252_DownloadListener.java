/*
 * Receives the outcome of a metadata fetch for one item: a result goes to the radio's track
 * display, and for error codes -3 and -1 the returned text is kept on the radio.
 */
package com.fenvanix.wisconsinusa;

final class Radio111252_DownloadListener
  implements MetadataFetchTask.DownloadListener
{
  final Radio111252 radio;
  final AudioItem item;

  Radio111252_DownloadListener(Radio111252 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ListenerStats trackResult)
  {
    this.radio.showTrackInfo(this.item, trackResult);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // only these codes keep the returned text
    switch (code)
    {
    case -3:
    case -1:
      break;
    default: 
      return;
    }
    this.radio.lastBadHtml = html;
  }
}
