package com.fenvanix.wisconsinusa;

final class Radio111266_TrackInfoCallback implements TrackInfoCallback {

  Radio111266_TrackInfoCallback(Radio111266 this$0, AudioItem audioItem) {
    this.this$0 = this$0;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.pendingTask = null;
    this$0.pendingTrack = null;
    this$0.trackInfoTitle = item.title;
    // A null info clears artist, album and year to empty strings, so nothing is left over from an
    // earlier track.
    if (info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    // Title and description always come from the item, whether or not info is present.
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  final AudioItem item;
  final Radio111266 this$0;
}
