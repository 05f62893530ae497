/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast, leaving the owner's
 * pending task, track and track-info fields unchanged.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111269_TrackInfoErrorRunnable implements Runnable {
  final Radio111269 outer;

  Radio111269_TrackInfoErrorRunnable(Radio111269 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
