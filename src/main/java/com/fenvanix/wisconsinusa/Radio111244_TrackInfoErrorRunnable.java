/*
 * Runnable for Radio111244 that closes dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111244_TrackInfoErrorRunnable implements Runnable 
{
	final Radio111244 radio;
	Radio111244_TrackInfoErrorRunnable(Radio111244 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
