package com.fenvanix.wisconsinusa;

import android.widget.Toast;

/**
 * Tells the user that no track info could be fetched.  
 */
final class Radio111280_TrackInfoErrorRunnable 
implements Runnable {
	
	final Radio111280 radio;
	
	Radio111280_TrackInfoErrorRunnable(Radio111280 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes the request dialog before the toast so it does not stay open.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
