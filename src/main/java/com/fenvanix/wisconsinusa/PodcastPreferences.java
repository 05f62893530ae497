package com.fenvanix.wisconsinusa;

import android.content.Context;

/**
 * Player preferences read by the station screens when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Radio stations always stream their tracks.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
