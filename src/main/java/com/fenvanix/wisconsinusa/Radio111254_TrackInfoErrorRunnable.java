/*
 * Error path for a track info lookup that dismisses dialog 3 and shows a toast, without opening
 * dialog 2 or touching track fields.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111254_TrackInfoErrorRunnable implements Runnable {

    final Radio111254 radio;

    Radio111254_TrackInfoErrorRunnable(Radio111254 radio1) {
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Passing 1 selects Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
