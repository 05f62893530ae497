package com.fenvanix.wisconsinusa;

final class Radio111261$16 implements TrackInfoCallback {
  final Radio111261 radio;
  final AudioItem item;

  Radio111261$16(Radio111261 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 opens. A null trackInfo still opens the dialog, with
    // empty artist, album and year.
    radio.removeDialog(3);
    radio.clearTrackInfo();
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
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.formatMessage();
    radio.showingTrackInfo = true;
    Radio111261.access$5400(radio);
    radio.showDialog(2);
  }
}
