/*
 * Runnable that closes dialog 3 on Radio111247 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio111247 radio;

    TrackInfoErrorRunnable(Radio111247 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
