/*
 * Removes dialog 3 from radio and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Radio111282 radio;

	TrackInfoFailedRunnable(Radio111282 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
