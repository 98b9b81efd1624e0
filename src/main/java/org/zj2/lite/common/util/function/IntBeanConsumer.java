/*
 * Callback that takes a primitive int key and a value and returns nothing.
 */
package org.zj2.lite.common.util.function;

@FunctionalInterface
public interface IntBeanConsumer<V> {
    void accept(int key, V value);
}
