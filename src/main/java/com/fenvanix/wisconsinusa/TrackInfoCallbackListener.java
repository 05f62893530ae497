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
        outer.pendingTask = null;
        outer.pendingTrack = null;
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
        outer.trackInfoScrollY = 0;
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
