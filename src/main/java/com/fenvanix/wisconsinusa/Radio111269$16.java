package com.fenvanix.wisconsinusa;

final class Radio111269$16 implements TrackInfoCallback {
  final Radio111269 outer;
  final AudioItem val$track;

  Radio111269$16(Radio111269 outer, AudioItem track) {
    this.outer = outer;
    this.val$track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the fields set below.
    this.outer.removeDialog(3);
    Radio111269.access$5200(this.outer);
    this.outer.trackInfoTitle = this.val$track.title;
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    } 
    // Always cleared on this path, whether or not track info arrived.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.val$track.description;
    Radio111269.access$5000(this.outer);
    this.outer.showingTrackInfo = true;
    Radio111269.access$5400(this.outer);
    this.outer.showDialog(2);
  }
}
