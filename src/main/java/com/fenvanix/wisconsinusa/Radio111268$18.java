package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111268$18
implements Runnable {
    final Radio111268 radio;

    Radio111268$18(Radio111268 radio111268) {
        this.radio = radio111268;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
