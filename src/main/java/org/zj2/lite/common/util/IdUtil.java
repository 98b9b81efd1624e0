/*
 * Process-wide counter: the first next() returns 1, and the count starts again with each JVM.
 */
package org.zj2.lite.common.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 进程内自增 id
 */
public class IdUtil {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    public static long next() {
        return SEQUENCE.incrementAndGet();
    }
}
