/*
 * Fills the radio's track-info fields from a finished lookup for one item, then removes dialog 3
 * and shows dialog 2, in the same steps as the runnable that shows track info.
 */
package com.fenvanix.wisconsinusa;

final class Radio111254_TrackInfoCallback implements TrackInfoCallback {

    final Radio111254 radio;
    final AudioItem item;

    Radio111254_TrackInfoCallback(Radio111254 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.infoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result falls back to empty strings, so the dialog then shows only the item's
        // title and description, the same as the runnable.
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
