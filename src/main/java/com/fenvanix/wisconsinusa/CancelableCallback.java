package com.fenvanix.wisconsinusa;

/**
 * The CancelSignal handed to AudioCacheMap.load/save and to downloads. The flag is volatile, so a
 * cancel() on the main thread is seen by the worker thread at its next check.
 */
public class CancelableCallback implements CancelSignal
{
    private volatile boolean cancelled;

    public CancelableCallback()
    {
    }

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return(cancelled);
    }
}
