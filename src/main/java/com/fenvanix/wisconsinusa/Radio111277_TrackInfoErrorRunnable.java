/*
 * Runs when track info cannot be obtained. It removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info text, and no info dialog opens.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111277_TrackInfoErrorRunnable implements Runnable {
    final Radio111277 outer;

    Radio111277_TrackInfoErrorRunnable(Radio111277 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
