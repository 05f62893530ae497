/*
 * Returned by Radio111278.noTrackInfo. When run, it drops dialog 3 and shows the
 * unable_to_get_track_info message, leaving the trackInfo fields, pendingTask and pendingTrack as
 * they were.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111278_TrackInfoErrorRunnable
                implements Runnable {

            final Radio111278 activity;

            Radio111278_TrackInfoErrorRunnable(Radio111278 radio111278) {
                super();
                activity = radio111278;
            }

            @Override
			public final void run() {
                // Lookup failed: close dialog 3 and show a message, with duration 1,
                // Toast.LENGTH_LONG.
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
            }
        }
