/*
 * Removes dialog 3 from Radio111243 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Radio111243 radio;

	TrackInfoFailedTask(Radio111243 trackinfoex) {
		this.radio = trackinfoex;		
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
