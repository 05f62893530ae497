package com.fenvanix.wisconsinusa;

final class Radio111279_ShowTrackInfoRunnable
        implements Runnable {
    final Radio111279 outer;
    final AudioItem item;

    Radio111279_ShowTrackInfoRunnable(Radio111279 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    /**
     * Matches TrackInfoCallbackListener with a null result.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrack = null;
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
