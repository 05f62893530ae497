/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111270_TrackInfoErrorRunnable implements Runnable {
	final Radio111270 outer;
	Radio111270_TrackInfoErrorRunnable(Radio111270 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
