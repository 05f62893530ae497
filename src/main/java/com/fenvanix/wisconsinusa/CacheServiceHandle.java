package com.fenvanix.wisconsinusa;

/**
 * The type of the station screens' cache-handle field, which is only declared and cleared when
 * the cache service connection is lost. It has no members.
 */
public class CacheServiceHandle
{
}
