/*
 * Closes dialog 3 on a Radio111267 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111267_TrackInfoErrorRunnable implements Runnable {
	final Radio111267 outer;

    Radio111267_TrackInfoErrorRunnable(Radio111267 radio111267) {
		outer = radio111267;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
