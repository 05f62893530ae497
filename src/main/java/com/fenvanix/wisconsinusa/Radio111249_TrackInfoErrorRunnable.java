/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111249_TrackInfoErrorRunnable implements Runnable {
    final Radio111249 radio;

    Radio111249_TrackInfoErrorRunnable(Radio111249 outer) {
        radio = outer;
    }

    @Override
    final public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
