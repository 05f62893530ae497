/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; no other state
 * changes.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111271_TrackInfoErrorRunnable implements Runnable
{
	final Radio111271 radio;
	Radio111271_TrackInfoErrorRunnable(Radio111271 radio) {
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
