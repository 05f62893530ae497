/*
 * Receives a track's tags for a radio screen. It closes dialog 3, clears the pending task and
 * item, copies the item's title and description and any tags into the screen's fields, then opens
 * dialog 2.
 */
package com.fenvanix.wisconsinusa;

final class Radio111268_TrackInfoCallback
implements TrackInfoCallback {
    final Radio111268 radio;
    final AudioItem item;

    Radio111268_TrackInfoCallback(Radio111268 radio111268, AudioItem audioItem) {
        this.radio = radio111268;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.mGetTrackInfoTask = null;
        this.radio.mGettingTrackInfo = null;
        this.radio.mTrackInfoTitle = this.item.title;
        // Null tags leave artist, album and year as empty strings, so only the item's title and
        // description show.
        if (trackInfo != null) {
            this.radio.mTrackInfoArtist = trackInfo.artist;
            this.radio.mTrackInfoAlbum = trackInfo.album;
            this.radio.mTrackInfoYear = trackInfo.year;
        } else {
            this.radio.mTrackInfoArtist = "";
            this.radio.mTrackInfoAlbum = "";
            this.radio.mTrackInfoYear = "";
        }
        // The description always comes from the item, since TrackInfo's description is empty.
        this.radio.mTrackInfoShoutcast = "";
        this.radio.mTrackInfoDescription = this.item.description;
        this.radio.mTrackInfoScrollY = 0;
        this.radio.mShowingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
