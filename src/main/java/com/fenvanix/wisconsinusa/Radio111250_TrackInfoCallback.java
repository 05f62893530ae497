/*
 * Receives a looked-up TrackInfo for an item and shows it in dialog 2 after removing dialog 3 and
 * clearing the pending task and item.
 */
package com.fenvanix.wisconsinusa;

final class Radio111250_TrackInfoCallback implements TrackInfoCallback {
    final Radio111250 radio;
    final AudioItem item;

    Radio111250_TrackInfoCallback(Radio111250 radio1, AudioItem item2) {
        radio = radio1;
        item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // With no result, artist, album and year become empty strings, so the dialog shows only
        // the item's own title and description.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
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
}
