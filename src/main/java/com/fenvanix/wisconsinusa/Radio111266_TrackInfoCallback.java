/*
 * Fills the radio's track-info fields when fetched track info arrives, then clears the pending
 * task and track, removes dialog 3 and shows dialog 2. Title and description come from the audio
 * item; artist, album and year come from the info, or are empty when it is null, and Shoutcast is
 * always empty.
 */
package com.fenvanix.wisconsinusa;

final class Radio111266_TrackInfoCallback implements TrackInfoCallback {

  Radio111266_TrackInfoCallback(Radio111266 radio, AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    radio.removeDialog(3);
    radio.pendingTask = null;
    radio.pendingTrack = null;
    radio.trackInfoTitle = item.title;
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final AudioItem item;
  final Radio111266 radio;
}
