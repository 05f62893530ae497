/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111256_TrackInfoErrorRunnable
        implements Runnable
{

    final Radio111256 radio;

    Radio111256_TrackInfoErrorRunnable(Radio111256 activity)
    {
        radio = activity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
