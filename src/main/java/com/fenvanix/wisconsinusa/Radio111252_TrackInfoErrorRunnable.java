/*
 * Runnable for a failed lookup that dismisses dialog 3 and shows a long toast, leaving the track
 * fields and pending state unchanged.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111252_TrackInfoErrorRunnable
  implements Runnable
{
  final Radio111252 radio;

  Radio111252_TrackInfoErrorRunnable(Radio111252 radio) {
    this.radio = radio;
  }
  
  public final void run()
  {
    this.radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
