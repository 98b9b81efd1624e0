/*
 * Function from a primitive int key and a value to a result.
 */
package org.zj2.lite.common.util.function;

@FunctionalInterface
public interface IntBeanFunction<V, R> {
    R apply(int key, V value);
}
