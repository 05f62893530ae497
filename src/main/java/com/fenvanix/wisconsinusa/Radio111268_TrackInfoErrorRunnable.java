/*
 * Runnable for a failed track info lookup. It removes dialog 3 and shows the
 * unable_to_get_track_info toast, leaving the track-info fields unchanged.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111268_TrackInfoErrorRunnable
implements Runnable {
    final Radio111268 radio;

    Radio111268_TrackInfoErrorRunnable(Radio111268 radio111268) {
        this.radio = radio111268;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
