/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111259_TrackInfoErrorRunnable implements Runnable {

    final Radio111259 activity;

    Radio111259_TrackInfoErrorRunnable(Radio111259 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
