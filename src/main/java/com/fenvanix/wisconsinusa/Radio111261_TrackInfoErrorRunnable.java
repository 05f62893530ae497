/*
 * When run, removes dialog 3 from the Radio111261 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111261_TrackInfoErrorRunnable implements Runnable {
  final Radio111261 radio;

  Radio111261_TrackInfoErrorRunnable(Radio111261 activity) {
    radio = activity;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
