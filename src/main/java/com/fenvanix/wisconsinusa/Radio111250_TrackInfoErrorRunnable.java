/*
 * Closes dialog 3 when track info could not be fetched and shows a long toast saying so (duration
 * 1 is LENGTH_LONG).
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111250_TrackInfoErrorRunnable implements Runnable {
    final Radio111250 radio;

    Radio111250_TrackInfoErrorRunnable(Radio111250 radio1) {
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
