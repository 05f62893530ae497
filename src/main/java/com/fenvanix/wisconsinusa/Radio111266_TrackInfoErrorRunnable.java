package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111266_TrackInfoErrorRunnable implements Runnable {

  Radio111266_TrackInfoErrorRunnable(Radio111266 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  final Radio111266 this$0;
}
