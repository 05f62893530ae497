/*
 * Runnable that opens dialog 2 for one captured AudioItem without any looked-up track data. It
 * clears the activity's pending task and track, writes the track-info fields, and sets the showing
 * flag before showDialog(2).
 */
package com.fenvanix.wisconsinusa;

final class Radio111261_ShowTrackInfoRunnable implements Runnable {
  final Radio111261 radio;
  final AudioItem item;

  Radio111261_ShowTrackInfoRunnable(Radio111261 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    // Same outcome as a null TrackInfo: dialog 2 shows only the item's title and description.
    radio.removeDialog(3);
    // Clearing both pending references here matches the TrackInfoCallback path, so either path
    // leaves the activity in the same state.
    radio.pendingTask = null;
    radio.pendingTrack = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The scroll offset restarts at 0 for each newly shown item.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
