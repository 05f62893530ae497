/*
 * Removes dialog 3 from the radio screen and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111255_TrackInfoErrorRunnable implements Runnable {
   final Radio111255 radio;
   
   Radio111255_TrackInfoErrorRunnable(Radio111255 radio) {
      this.radio = radio;
   }
   
   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(
         radio,
         R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
   }
}
