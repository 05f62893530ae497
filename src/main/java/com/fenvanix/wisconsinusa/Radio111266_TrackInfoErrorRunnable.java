/*
 * Runnable for a failed track info lookup. It closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111266_TrackInfoErrorRunnable implements Runnable {

  Radio111266_TrackInfoErrorRunnable(Radio111266 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }

  final Radio111266 radio;
}
