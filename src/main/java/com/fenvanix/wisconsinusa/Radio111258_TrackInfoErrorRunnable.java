/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111258_TrackInfoErrorRunnable
  implements Runnable
{
  final Radio111258 radio;
  
  Radio111258_TrackInfoErrorRunnable(Radio111258 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
