package com.fenvanix.wisconsinusa;

final class Radio111258_ShowTrackInfoRunnable
  implements Runnable
{
  final Radio111258 this$0;
  final AudioItem val$a;
  
  Radio111258_ShowTrackInfoRunnable(Radio111258 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }
  
  /**
   * Fallback that shows only the item's title and description, with every other track field
   * cleared.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackTitle = this.val$a.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoShowing = true;
    this.this$0.showDialog(2);
  }
}
