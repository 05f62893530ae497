/*
 * On the activity, closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111262_TrackInfoErrorRunnable
    implements Runnable
{

    Radio111262_TrackInfoErrorRunnable(Radio111262 r)
    {
        this.radio = r;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio111262 radio;
}
