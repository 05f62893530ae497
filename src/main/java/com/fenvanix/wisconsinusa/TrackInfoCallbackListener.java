/*
 * Receives track details for one AudioItem and fills the Radio111279 track-info fields, clearing
 * the pending task and track, before it shows dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class TrackInfoCallbackListener
        implements TrackInfoCallback {
    final Radio111279 outer;
    final AudioItem item;

    TrackInfoCallbackListener(Radio111279 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        // When there is no TrackInfo, artist, album and year are set to empty strings so the
        // dialog shows blanks instead of earlier values.
        if (trackInfo != null) {
            outer.trackInfoArtist =
                    trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // All fields are set before showDialog, so the dialog is built from this track's values.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
