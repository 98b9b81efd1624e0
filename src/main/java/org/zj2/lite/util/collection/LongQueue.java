/*
 * Queue of primitive longs where isNull tests for Long.MIN_VALUE, and addSurely retries add,
 * passing a counter through AsyncUtil.tryYield.
 */
package org.zj2.lite.util.collection;

import org.zj2.lite.util.AsyncUtil;

public interface LongQueue {
    static boolean isNull(long v) {
        return v == Long.MIN_VALUE;
    }

    default void addSurely(long e) {
        for (int count = 0; !add(e); ) {
            count = AsyncUtil.tryYield(count);
        }
    }

    boolean add(long e);

    long poll();

    long first();

    int size();

    boolean isEmpty();
}
