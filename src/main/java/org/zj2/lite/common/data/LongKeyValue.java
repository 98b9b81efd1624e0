/*
 * Mutable pair of a primitive long key and a value, the long-key counterpart of IntKeyValue;
 * setValue returns the previous value.
 */
package org.zj2.lite.common.data;

import java.io.Serializable;

/**
 * long 键的键值对
 *
 * @param <V> 值类型
 */
public class LongKeyValue<V> implements Serializable {
    private static final long serialVersionUID = 1L;

    protected long key;
    protected V value;

    public LongKeyValue(long key, V value) {
        this.key = key;
        this.value = value;
    }

    public long getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    /**
     * 设置值
     *
     * @return 原来的值
     */
    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }
}
