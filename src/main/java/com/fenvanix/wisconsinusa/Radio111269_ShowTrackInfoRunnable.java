/*
 * Shows a track's details from the AudioItem alone. It removes dialog 3, clears the owner's
 * pending task and track, sets the title and description from the item, blanks artist, album, year
 * and shoutcast, resets the scroll to 0 and then shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111269_ShowTrackInfoRunnable implements Runnable {
  final Radio111269 outer;
  final AudioItem item;

  Radio111269_ShowTrackInfoRunnable(Radio111269 outer, AudioItem track) {
    this.outer = outer;
    this.item = track;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.pendingTask = null;
    this.outer.pendingTrack = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
