package com.mivorio.dev794332.app945861;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no two PendingIntents of the app share.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
