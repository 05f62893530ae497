/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111246ToastRunnable implements Runnable {
	final Radio111246 radio;
	
	Radio111246ToastRunnable(Radio111246 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
