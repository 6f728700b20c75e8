package com.E.L.I.lab.dev3939.andapps101;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCodes {

    // Seeded from the clock, so codes handed out before a process restart are not reused.
    private static final AtomicInteger lastCode =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3FFFFFFF));

    /**
     * A new positive request code on every call, so PendingIntents with equal intents stay apart.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
