package com.fenvanix.wisconsinusa;

import android.widget.Toast;

/**
 * A {@link Runnable} that displays an "unable to get track info" {@link Toast}
 * message.
 * 
 */
final class ToastFailureTask implements Runnable {

	private final Radio111257 radio;

	ToastFailureTask(Radio111257 theRadio) {
		this.radio = theRadio;
	}

	@Override
	public final void run() {
		// Clears dialog 3 first, like the other track info handlers, before showing a long toast.
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}

}
