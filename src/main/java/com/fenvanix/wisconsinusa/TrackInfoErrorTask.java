/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched;
 * it touches the UI, so it must run on the main thread.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
        final Radio111248 activity;

        TrackInfoErrorTask(Radio111248 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
