/*
 * Hands out increasing request codes from one atomic counter, so concurrent callers get distinct
 * codes.
 */
package com.mivorio.dev476632.app507918;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Seeded from the clock, so a restarted process does not hand
 * out the codes of PendingIntents that the system still holds.
 */
public final class IdGenerator {
    /**
     * The cast keeps the clock's low 32 bits, so the seed may be negative; increments wrap past
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
