/*
 * Runs when track info cannot be fetched: closes dialog 3 on the activity and shows a long toast
 * saying so.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
 final Radio111276 radio;

 TrackInfoFailureRunnable(Radio111276 radio)
 {
  this.radio = radio;
 }

 @Override
 public final void run()
 {
  radio.removeDialog(3);
  Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
