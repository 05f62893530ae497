/*
 * Fills the Radio111242 track-info fields for one audio item and shows dialog 2. It first removes
 * dialog 3 and clears the pending task and item.
 */
package com.fenvanix.wisconsinusa;

final class Radio111242_TrackInfoCallback
implements TrackInfoCallback {
    final /* synthetic */ Radio111242 radio;
    final /* synthetic */ AudioItem audioItem;

    Radio111242_TrackInfoCallback(Radio111242 radio111242, AudioItem audioItem) {
        this.radio = radio111242;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.audioItem.title;
        // A null result blanks artist, album and year, but title and description still come from
        // the audio item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        // The scroll position is reset so the details open at the top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
