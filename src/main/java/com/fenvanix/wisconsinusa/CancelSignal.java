package com.fenvanix.wisconsinusa;

/**
 * A flag one thread sets to ask work running on another thread to stop. The work polls
 * isCancelled() and returns early once it is true.
 */
public interface CancelSignal
{
    /**
     * Ask the work to stop. Calling it more than once has no further effect.
     */
    void cancel();

    /**
     * Has cancel() been called?
     */
    boolean isCancelled();
}
