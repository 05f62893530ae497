/*
 * Fills and opens the same track-info display as Radio111269_ShowTrackInfoRunnable once a
 * TrackInfo result arrives. Title and description come from the AudioItem, and artist, album and
 * year come from the TrackInfo.
 */
package com.fenvanix.wisconsinusa;

final class Radio111269_TrackInfoCallback implements TrackInfoCallback {
  final Radio111269 outer;
  final AudioItem item;

  Radio111269_TrackInfoCallback(Radio111269 outer, AudioItem track) {
    this.outer = outer;
    this.item = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.pendingTask = null;
    this.outer.pendingTrack = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens dialog 2, with artist, album and year left blank.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    } 
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
