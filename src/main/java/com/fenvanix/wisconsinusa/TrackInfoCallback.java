package com.fenvanix.wisconsinusa;

/**
 * Receives the result of AssetInfoTask or StreamInfoTask on the UI thread. It is called exactly
 * once per task that was not cancelled.
 */
public interface TrackInfoCallback {

    /**
     * @param info the track's tags, or null when the source has no tags at all or could not be
     *             opened. With null, the screens show the item's own title and description.
     */
    void onTrackInfo(TrackInfo info);
}
