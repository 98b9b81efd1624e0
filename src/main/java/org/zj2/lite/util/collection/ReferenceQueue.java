/*
 * Bounded queue contract whose add returns false when there is no room; forceAdd retries add,
 * backing off through AsyncUtil.tryYield, until it succeeds.
 */
package org.zj2.lite.util.collection;

import org.zj2.lite.util.AsyncUtil;

public interface ReferenceQueue<E> {

    default void forceAdd(E e) {
        int count = 0;
        while (!add(e)) {
            count = AsyncUtil.tryYield(count);
        }
    }

    boolean add(E e);

    E poll();

    E first();

    int size();

    boolean isEmpty();
}
