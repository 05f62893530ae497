package com.fenvanix.wisconsinusa;

/**
 * Shows the item's title and description with all other fields empty, replacing dialog 3 with
 * dialog 2.
 */
final class Radio111268$17
implements Runnable {
    final Radio111268 radio;
    final AudioItem item;

    Radio111268$17(Radio111268 radio111268, AudioItem audioItem) {
        this.radio = radio111268;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Unlike the TrackInfoCallback path, this prepares the dialog before the fields are set.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
