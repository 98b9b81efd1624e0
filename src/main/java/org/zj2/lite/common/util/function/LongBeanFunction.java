/*
 * Function from a primitive long key and a value to a result.
 */
package org.zj2.lite.common.util.function;

@FunctionalInterface
public interface LongBeanFunction<V, R> {
    R apply(long key, V value);
}
