/*
 * Removes dialog 3 and shows a long toast saying track information could not be fetched.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class UnableToGetInfoRunnable
        implements Runnable {
    final Radio111279 outer;

    UnableToGetInfoRunnable(Radio111279 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
