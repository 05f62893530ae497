package com.fenvanix.wisconsinusa;

import android.widget.Toast;

	// Dismisses the wait dialog and reports that no track info is available.
	final class MetadataErrorRunnable implements Runnable {
		
		private final Radio111251 activity;
		
		MetadataErrorRunnable(Radio111251 activity) {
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
