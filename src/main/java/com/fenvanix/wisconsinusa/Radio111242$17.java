package com.fenvanix.wisconsinusa;

/**
 * Shows the track-info dialog with only the audio item's title and description.
 */
final class Radio111242$17
implements Runnable {
    final /* synthetic */ Radio111242 radio;
    final /* synthetic */ AudioItem audioItem;

    Radio111242$17(Radio111242 radio111242, AudioItem audioItem) {
        this.radio = radio111242;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio111242.clearTrackInfo(this.radio);
        // Here the dialog is prepared before the fields are set, unlike Radio111242$16.
        Radio111242.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        Radio111242.updateTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
