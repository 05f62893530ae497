/*
 * Removes dialog 3 from the owning Radio111265 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111265_TrackInfoErrorRunnable
  implements Runnable
{

  Radio111265_TrackInfoErrorRunnable(Radio111265 radio111265)
  {
    outer = radio111265;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Radio111265 outer;
}
