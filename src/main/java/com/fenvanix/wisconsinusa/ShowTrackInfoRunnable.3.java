package com.fenvanix.wisconsinusa;

final class ShowTrackInfoRunnable
        implements Runnable {
    final Radio111279 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio111279 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    /**
     * Matches TrackInfoCallbackListener with a null result, except access$5400 runs before the
     * fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio111279.access$5200(outer);
        Radio111279.access$5400(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Radio111279.access$5000(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
