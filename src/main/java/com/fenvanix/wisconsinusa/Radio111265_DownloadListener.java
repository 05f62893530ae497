/*
 * Passes a metadata fetch result for one audio item to the owning Radio111265 so it shows the
 * track info dialog; on error codes -3 or -1 the returned text is stored in lastBadHtml.
 */
package com.fenvanix.wisconsinusa;

final class Radio111265_DownloadListener
  implements MetadataFetchTask.DownloadListener
{

  Radio111265_DownloadListener(Radio111265 radio111265, AudioItem audioitem)
  {
    outer = radio111265;
    item = audioitem;
  }

  @Override
  public final void onResult(ListenerStats listenerstats)
  {
    outer.showTrackInfoDialog(item, listenerstats);
  }

  @Override
  public final void onError(String s, int i)
  {
    if (i == -3 || i == -1)
      outer.lastBadHtml = s;
  }

  private final Radio111265 outer;
  private final AudioItem item;
}
