/*
 * Hands out consecutive ints from one atomic counter, so concurrent callers never receive the same
 * value.
 */
package com.evvotia.md;

import java.util.concurrent.atomic.AtomicInteger;

/** Distinct request codes for PendingIntents, seeded from the clock so they differ across restarts. */
final class RequestCodeGenerator {

    /**
     * The mask keeps the seed non-negative.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    private RequestCodeGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
