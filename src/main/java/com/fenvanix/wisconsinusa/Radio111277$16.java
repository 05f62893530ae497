package com.fenvanix.wisconsinusa;

final class Radio111277$16 implements TrackInfoCallback {
    final Radio111277 outer;
    final AudioItem item;

    Radio111277$16(Radio111277 paramRadio111277, AudioItem paramAudioItem) {
        this.outer = paramRadio111277;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Radio111277.access$5200(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Without track info, the fields are blanked so values from an earlier item do not appear
        // in the dialog.
        if (paramTrackInfo != null) {
            this.outer.trackInfoArtist = paramTrackInfo.artist;
            this.outer.trackInfoAlbum = paramTrackInfo.album;
            this.outer.trackInfoYear = paramTrackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio111277.access$5000(this.outer);
        // All track fields are set before showDialog(2) so the dialog reads current values.
        this.outer.showingTrackInfo = true;
        Radio111277.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
