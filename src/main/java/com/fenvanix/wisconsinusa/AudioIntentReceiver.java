/*
 * Broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.fenvanix.wisconsinusa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally does nothing.
    }

}
