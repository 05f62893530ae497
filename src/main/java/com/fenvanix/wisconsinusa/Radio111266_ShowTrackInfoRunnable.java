/*
 * Fills the radio's track-info fields from one audio item alone, leaving artist, album, year and
 * Shoutcast empty, clears the pending task and track, removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111266_ShowTrackInfoRunnable implements Runnable {

  Radio111266_ShowTrackInfoRunnable(Radio111266 radio, AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.pendingTask = null;
    radio.pendingTrack = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final AudioItem item;
  final Radio111266 radio;
}
