package com.fenvanix.wisconsinusa;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Radio111268$16
implements TrackInfoCallback {
    final Radio111268 radio;
    final AudioItem item;

    Radio111268$16(Radio111268 radio111268, AudioItem audioItem) {
        this.radio = radio111268;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty. Title and description always come
        // from the item.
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
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        // Set before showDialog(2) so the dialog is treated as showing track info.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
