/*
 * Removes dialog 3 from the given Radio111260 and shows a long toast saying that track info is
 * unavailable.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111260_TrackInfoErrorRunnable implements Runnable {
   final Radio111260 radio;

   Radio111260_TrackInfoErrorRunnable(Radio111260 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
