/*
 * Callback that takes a primitive long key and a value and returns nothing.
 */
package org.zj2.lite.common.util.function;

@FunctionalInterface
public interface LongBeanConsumer<V> {
    void accept(long key, V value);
}
