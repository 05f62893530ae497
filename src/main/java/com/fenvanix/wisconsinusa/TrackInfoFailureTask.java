/*
 * Runnable that removes dialog 3 from the radio activity and shows a long toast saying the track
 * info could not be found.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	private final Radio111274 radio;

	TrackInfoFailureTask(Radio111274 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
