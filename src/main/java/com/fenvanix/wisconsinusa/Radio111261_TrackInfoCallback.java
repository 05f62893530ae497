/*
 * Callback for a finished track info lookup on one captured AudioItem. It copies the result into
 * the activity's track-info fields and replaces dialog 3 with dialog 2. The item supplies the
 * title and description, and the TrackInfo supplies artist, album and year.
 */
package com.fenvanix.wisconsinusa;

final class Radio111261_TrackInfoCallback implements TrackInfoCallback {
  final Radio111261 radio;
  final AudioItem item;

  Radio111261_TrackInfoCallback(Radio111261 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 opens. A null trackInfo still opens the dialog, with
    // empty artist, album and year.
    radio.removeDialog(3);
    // The lookup has finished, so its task and track references are cleared before the fields are
    // filled.
    radio.pendingTask = null;
    radio.pendingTrack = null;
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Shoutcast is never filled on this path, even when trackInfo is present.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    // The flag is already true by the time showDialog(2) runs.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
