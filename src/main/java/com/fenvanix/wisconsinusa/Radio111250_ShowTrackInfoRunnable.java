/*
 * Opens the track info dialog for an item using only the item's own title and description, once
 * any pending lookup is dropped.
 */
package com.fenvanix.wisconsinusa;

final class Radio111250_ShowTrackInfoRunnable implements Runnable {
    final Radio111250 radio;
    final AudioItem item;

    Radio111250_ShowTrackInfoRunnable(Radio111250 radio1, AudioItem item2) {
        radio = radio1;
        item = item2;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and clears the pending task and item, then blanks the looked-up fields
        // and resets scrolling before showing dialog 2.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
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
