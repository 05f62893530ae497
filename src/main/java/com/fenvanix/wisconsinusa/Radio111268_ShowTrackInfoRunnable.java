/*
 * Runnable that fills the activity's m-prefixed track-info fields from one captured AudioItem,
 * with no looked-up data, and then opens dialog 2.
 */
package com.fenvanix.wisconsinusa;

/**
 * Shows the item's title and description with all other fields empty, replacing dialog 3 with
 * dialog 2.
 */
final class Radio111268_ShowTrackInfoRunnable
implements Runnable {
    final Radio111268 radio;
    final AudioItem item;

    Radio111268_ShowTrackInfoRunnable(Radio111268 radio111268, AudioItem audioItem) {
        this.radio = radio111268;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Both pending references are nulled, as on the TrackInfoCallback path, so either path
        // leaves the activity in the same state.
        this.radio.mGetTrackInfoTask = null;
        this.radio.mGettingTrackInfo = null;
        this.radio.mTrackInfoTitle = this.item.title;
        this.radio.mTrackInfoArtist = "";
        this.radio.mTrackInfoAlbum = "";
        this.radio.mTrackInfoYear = "";
        this.radio.mTrackInfoShoutcast = "";
        this.radio.mTrackInfoDescription = this.item.description;
        this.radio.mTrackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog appears.
        this.radio.mShowingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
