package com.telderen.lagunellakharismaoffline2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Android keeps a PendingIntent after the process dies and
 * hands back the old one (with its old extras) for the same code and intent, so the count starts
 * from the clock in seconds rather than from 0 in each process.
 */
public final class PendingIntentIds {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private PendingIntentIds() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
