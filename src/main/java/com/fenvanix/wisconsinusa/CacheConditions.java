package com.fenvanix.wisconsinusa;

import android.os.Environment;

/**
 * Conditions under which the screens keep their tracks' cache entries in line with the files.
 */
public final class CacheConditions {

    private CacheConditions() {
    }

    /**
     * Cached files live on external storage, so they are only usable while it is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads start only while the network is available.
     */
    public static boolean canDownload() {
        return NetworkUtils.isAvailable();
    }
}
