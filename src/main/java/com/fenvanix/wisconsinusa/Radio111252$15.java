package com.fenvanix.wisconsinusa;

/**
 * Results for one AudioItem are passed to the activity together with that item.
 */
final class Radio111252$15
  implements MetadataFetchTask.ResultListener
{
  final Radio111252 radio;
  final AudioItem item;

  Radio111252$15(Radio111252 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackResult trackResult)
  {
    Radio111252.access$3100(this.radio, this.item, trackResult);
  }
  
  @Override
  public final void onFailure(String html, int code)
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
    // Overwrites any earlier value; only the latest failure text is kept.
    this.radio.lastBadHtml = html;
  }
}
