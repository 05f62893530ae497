package com.fenvanix.wisconsinusa;

/**
 * Fills the track-info fields for one audio item and shows dialog 2.
 */
final class Radio111242$16
implements TrackInfoCallback {
    final /* synthetic */ Radio111242 radio;
    final /* synthetic */ AudioItem audioItem;

    Radio111242$16(Radio111242 radio111242, AudioItem audioItem) {
        this.radio = radio111242;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it goes away even when trackInfo is null.
        this.radio.removeDialog(3);
        Radio111242.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.audioItem.title;
        // With no track info, artist, album and year are blanked rather than left from an earlier
        // item; title and description always come from the audio item.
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
        Radio111242.updateTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        Radio111242.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
