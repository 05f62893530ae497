package com.fenvanix.wisconsinusa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad, so the screens'
 * ad container stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load an ad into the container; the stand-in leaves it empty.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would reload the ads when a screen comes back; the stand-in has none.
     */
    public static void refresh() {
    }
}
