package com.fenvanix.wisconsinusa;

import android.content.Context;

/**
 * Names the station in texts such as "Listening to ..." when no track is current.
 */
public final class StationUtils {

    private StationUtils() {
    }

    /**
     * The station's id: the string resource of the app's label.
     */
    public static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The station's name for an id from getStationId, or "" when the id names no string.
     */
    public static String getStationName(Context context, int stationId) {
        return stationId != 0 ? context.getString(stationId) : "";
    }
}
