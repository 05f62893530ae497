package com.fenvanix.wisconsinusa;

import android.widget.Toast;

/**
 * Shows an error when track info cannot be retrieved.
 */
final class Radio111275_TrackInfoErrorRunnable implements Runnable
{
	final Radio111275 outer;
	
	Radio111275_TrackInfoErrorRunnable(Radio111275 radio)
	{
		outer = radio;
	}	//	constructor
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Only removes dialog 3. The wait dialog and audio service are left as they are.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	//	run
}	//	anonymous class implementing Runnable
