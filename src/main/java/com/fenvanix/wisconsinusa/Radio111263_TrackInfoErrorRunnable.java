/*
 * Runnable for a failed track info lookup. It removes dialog 3 and shows the
 * unable_to_get_track_info toast, and no track-info fields change.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111263_TrackInfoErrorRunnable implements Runnable {

	final Radio111263	radio;

	Radio111263_TrackInfoErrorRunnable(final Radio111263 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
