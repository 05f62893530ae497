package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111253_TrackInfoErrorRunnable
    implements Runnable
{

    Radio111253_TrackInfoErrorRunnable(Radio111253 radio111253)
    {
        this$0 = radio111253;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio111253 this$0;

}
