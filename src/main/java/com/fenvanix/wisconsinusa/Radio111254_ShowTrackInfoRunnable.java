/*
 * Shows track info for an item using only its own title and description: clears the pending task
 * and item, blanks the artist, album, year and shoutcast fields, resets the scroll position, then
 * removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111254_ShowTrackInfoRunnable implements Runnable {
    final Radio111254 radio;
    final AudioItem item;

    Radio111254_ShowTrackInfoRunnable(Radio111254 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.infoItem = null;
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
