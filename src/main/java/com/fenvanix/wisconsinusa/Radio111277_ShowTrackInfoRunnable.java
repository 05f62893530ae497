/*
 * Fills a Radio111277's track-info fields from an AudioItem alone, leaving artist, album, year and
 * Shoutcast text empty and resetting the scroll position, then clears activeTask and trackInfoItem
 * and swaps dialog 3 for dialog 2. The fields are set before showDialog, so the dialog sees the
 * new values.
 */
package com.fenvanix.wisconsinusa;

final class Radio111277_ShowTrackInfoRunnable implements Runnable {
    final Radio111277 outer;
    final AudioItem item;

    Radio111277_ShowTrackInfoRunnable(Radio111277 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.activeTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
