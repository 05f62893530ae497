/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111245_TrackInfoErrorRunnable implements Runnable {

	private final Radio111245 owner;
	
	Radio111245_TrackInfoErrorRunnable(Radio111245 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
