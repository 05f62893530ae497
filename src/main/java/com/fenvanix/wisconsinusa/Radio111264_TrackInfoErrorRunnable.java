/*
 * Runnable for a failed lookup. It removes dialog 3 first and then shows a toast with the
 * unable_to_get_track_info string.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111264_TrackInfoErrorRunnable implements Runnable {
   final Radio111264 radio;

   Radio111264_TrackInfoErrorRunnable(Radio111264 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
