package com.fenvanix.wisconsinusa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. PendingIntents that differ only in their extras count as
 * the same one, so each needs its own code; a code never repeats within the process.
 */
public final class RequestCodes {

    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
