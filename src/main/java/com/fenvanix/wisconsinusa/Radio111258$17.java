package com.fenvanix.wisconsinusa;

final class Radio111258$17
  implements Runnable
{
  final Radio111258 this$0;
  final AudioItem val$a;
  
  Radio111258$17(Radio111258 radio, AudioItem item)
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
    Radio111258.access$5200(this.this$0);
    Radio111258.access$5400(this.this$0);
    this.this$0.trackTitle = this.val$a.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$a.description;
    Radio111258.access$5000(this.this$0);
    this.this$0.trackInfoShowing = true;
    this.this$0.showDialog(2);
  }
}
