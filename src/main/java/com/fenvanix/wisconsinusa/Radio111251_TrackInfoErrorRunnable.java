package com.fenvanix.wisconsinusa;

import android.widget.Toast;

	// Dismisses the wait dialog and reports that no track info is available.
	final class Radio111251_TrackInfoErrorRunnable implements Runnable {
		
		private final Radio111251 activity;
		
		Radio111251_TrackInfoErrorRunnable(Radio111251 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			// Dialog 3 is the one both track info paths remove before showing dialog 2.
			activity.removeDialog(3);
			Toast.makeText(activity,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
