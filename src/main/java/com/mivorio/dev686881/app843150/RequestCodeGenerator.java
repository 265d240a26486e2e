package com.mivorio.dev686881.app843150;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each time, so that no two of them are taken for the
 * same PendingIntent.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator() { }

    static int next() {
        return last.incrementAndGet();
    }
}
