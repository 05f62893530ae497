package com.fenvanix.wisconsinusa;

import android.widget.Toast;

final class Radio111258_TrackInfoErrorRunnable
  implements Runnable
{
  final Radio111258 this$0;
  
  Radio111258_TrackInfoErrorRunnable(Radio111258 radio)
  {
    this$0 = radio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Toast duration 1 is Toast.LENGTH_LONG. No track fields are changed here.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
