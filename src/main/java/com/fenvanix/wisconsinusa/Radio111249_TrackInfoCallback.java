/*
 * Fills Radio111249's track info fields for one AudioItem and opens dialog 2, after closing dialog
 * 3 and clearing the pending task and track. The title and description always come from the item;
 * the artist, album and year come from the TrackInfo, or are blank when it is null.
 */
package com.fenvanix.wisconsinusa;

final class Radio111249_TrackInfoCallback implements TrackInfoCallback {
    final Radio111249 radio;
    final AudioItem item;

    Radio111249_TrackInfoCallback(Radio111249 outer, AudioItem trackInfoForAudioItem) {
        radio = outer;
        item = trackInfoForAudioItem;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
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

        // The Shoutcast field is blanked even when TrackInfo is present.
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
