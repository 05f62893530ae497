/*
 * Removes dialog 3 on the Radio111253 activity and shows a long toast, without opening dialog 2 or
 * changing any track field.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111253_TrackInfoErrorRunnable
    implements Runnable
{

    Radio111253_TrackInfoErrorRunnable(Radio111253 radio111253)
    {
        radio = radio111253;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio111253 radio;

}
