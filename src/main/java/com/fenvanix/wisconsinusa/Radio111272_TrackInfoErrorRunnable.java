package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111272_TrackInfoErrorRunnable implements Runnable {
	final Radio111272 this$0;

	Radio111272_TrackInfoErrorRunnable(Radio111272 r9) {
		this.this$0 = r9;
	}

	@Override
	public final void run() {
		// This closes dialog 3 and shows a toast instead of the info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
