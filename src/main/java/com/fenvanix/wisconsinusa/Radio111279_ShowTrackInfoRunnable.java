/*
 * Built by Radio111279.itemTrackInfo for one item. It clears pendingTask and pendingTrack, then
 * opens dialog 2 with the item's title and description and the other fields blank.
 */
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
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 for each item shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
