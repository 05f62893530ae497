package com.fenvanix.wisconsinusa;

final class Radio111277$17 implements Runnable {
    final Radio111277 outer;
    final AudioItem item;

    Radio111277$17(Radio111277 paramRadio111277, AudioItem paramAudioItem) {
        this.outer = paramRadio111277;
        this.item = paramAudioItem;
    }

    /**
     * Fallback display: only the item's title and description are shown, and the other fields are
     * blank.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio111277.access$5200(this.outer);
        Radio111277.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio111277.access$5000(this.outer);
        // The fields are filled before showDialog(2) so the dialog reads them.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
