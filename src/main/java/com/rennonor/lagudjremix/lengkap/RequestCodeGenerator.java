package com.rennonor.lagudjremix.lengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process, so that one never replaces
 * another's extras.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
