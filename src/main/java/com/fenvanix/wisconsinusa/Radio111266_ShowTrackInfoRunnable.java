package com.fenvanix.wisconsinusa;

final class Radio111266_ShowTrackInfoRunnable implements Runnable {

  Radio111266_ShowTrackInfoRunnable(Radio111266 this$0, AudioItem audioItem) {
    this.this$0 = this$0;
    item = audioItem;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.pendingTask = null;
    this$0.pendingTrack = null;
    // Only the item's title and description are shown. Every other track field is cleared to an
    // empty string.
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  final AudioItem item;
  final Radio111266 this$0;
}
