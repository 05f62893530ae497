package com.fenvanix.wisconsinusa;

final class Radio111258_TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio111258 this$0;
  final AudioItem val$a;
  
  Radio111258_TrackInfoCallback(Radio111258 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 opens.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackTitle = this.val$a.title;
    // Clearing the fields when there is no info stops values from the previous track from showing.
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    // Always cleared, whether or not track info arrived.
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before showDialog, so the flag is already true when dialog 2 appears.
    this.this$0.trackInfoShowing = true;
    this.this$0.showDialog(2);
  }
}
