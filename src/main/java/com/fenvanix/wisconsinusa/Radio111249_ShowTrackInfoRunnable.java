/*
 * Shows the track info dialog for one AudioItem using only its title and description. It removes
 * dialog 3, clears the pending task and track, blanks the artist, album, year and Shoutcast
 * fields, resets the scroll to the top and then shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111249_ShowTrackInfoRunnable implements Runnable {
    final Radio111249 radio;
    final AudioItem item;

    Radio111249_ShowTrackInfoRunnable(Radio111249 outer, AudioItem trackInfoForAudioItem) {
        radio = outer;
        item = trackInfoForAudioItem;
    }

    @Override
    final public void run() {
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
}
