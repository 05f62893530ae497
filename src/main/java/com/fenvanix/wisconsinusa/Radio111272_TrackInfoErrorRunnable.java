/*
 * A Runnable that, on the given activity, removes dialog 3 and shows a long toast saying track
 * info was unavailable.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111272_TrackInfoErrorRunnable implements Runnable {
	final Radio111272 radio;

	Radio111272_TrackInfoErrorRunnable(Radio111272 r9) {
		this.radio = r9;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
