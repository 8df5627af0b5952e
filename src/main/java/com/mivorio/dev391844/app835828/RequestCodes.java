/*
 * A thread-safe counter that gives each PendingIntent its own request code.
 */
package com.mivorio.dev391844.app835828;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on every call, process-wide. PendingIntents with the same
 * component, action and request code are one to Android, so each needs its own code.
 */
public final class RequestCodes {
    /**
     * It starts at 1000, so the first code handed out is 1001, and incrementAndGet never gives two
     * callers the same code.
     */
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
