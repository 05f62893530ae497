package com.fenvanix.wisconsinusa;

/**
 * One entry of an AudioCacheMap: the cache and play state of a remote audio item, and the local
 * file it is (or will be) downloaded to. The key (the item's URI) is held by the map.
 */
public class CacheItem
{
    /**
     * The state of an item. AudioCacheService broadcasts name() as the STATUS extra, so the
     * constant names are part of the broadcast contract.
     */
    public enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    //Current state of the item
    public CacheState state = CacheState.NONE;
    //True when the file at fileName holds the complete download
    public boolean cached;
    //Absolute path of the local file, "" when none was assigned yet
    public String fileName = "";
    //Length of the item as reported by a track info loader, 0 when unknown
    public int length;

    public CacheItem()
    {
    }

    /**
     * Returns a new item with no state, no file and no length.
     */
    public static CacheItem empty()
    {
        return(new CacheItem());
    }
}
