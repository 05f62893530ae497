package com.fenvanix.wisconsinusa;

/**
 * Receives what is learned about a cached audio item. AudioCacheService implements it and stores
 * the values in its current AudioCacheMap.
 */
public interface TrackInfoLoader
{
    /**
     * Store the length of an item.
     * @param pKey the item's URI.
     * @param pLength the length.
     */
    void setLength(String pKey, int pLength);

    /**
     * Mark an item as downloaded (its local file is complete) or not.
     * @param pKey the item's URI.
     * @param pDownloaded true when the local file is complete.
     */
    void setDownloaded(String pKey, boolean pDownloaded);

    /**
     * Told about every state change of an item in a cache.
     */
    interface StatusListener
    {
        void onStatusChanged(String pKey, CacheItem.CacheState pState);
    }
}
