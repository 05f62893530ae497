/*
 * Handles a failed track-info lookup by removing dialog 3 on Radio111242 and showing a long toast
 * (duration 1) that says track info is unavailable.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111242_TrackInfoErrorRunnable
implements Runnable {
    final /* synthetic */ Radio111242 radio;

    Radio111242_TrackInfoErrorRunnable(Radio111242 radio111242) {
        this.radio = radio111242;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
