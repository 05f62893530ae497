/*
 * Runnable that, when run, replaces dialog 3 with dialog 2 on the Radio111242 screen and fills its
 * track-info fields from the AudioItem alone, with no lookup result involved.
 */
package com.fenvanix.wisconsinusa;

/**
 * Shows the track-info dialog with only the audio item's title and description.
 */
final class Radio111242_ShowTrackInfoRunnable
implements Runnable {
    final /* synthetic */ Radio111242 radio;
    final /* synthetic */ AudioItem audioItem;

    Radio111242_ShowTrackInfoRunnable(Radio111242 radio111242, AudioItem audioItem) {
        this.radio = radio111242;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Both pending references are cleared, as Radio111242_TrackInfoCallback also does.
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.audioItem.title;
        // Empty strings, not null, replace any artist, album and year left from an earlier item.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
