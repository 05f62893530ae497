package com.fenvanix.wisconsinusa;

final class TrackInfoCallbackListener
        implements TrackInfoCallback {
    final Radio111279 outer;
    final AudioItem item;

    TrackInfoCallbackListener(Radio111279 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    /**
     * A null trackInfo still shows dialog 2, with artist, album and year blanked so the previous
     * track's values do not remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio111279.access$5200(outer);
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist =
                    trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Radio111279.access$5000(outer);
        outer.trackInfoShown = true;
        Radio111279.access$5400(outer);
        outer.showDialog(2);
    }
}
