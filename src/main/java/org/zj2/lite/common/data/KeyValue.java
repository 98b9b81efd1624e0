/*
 * Mutable generic key-value pair; setValue hands back the value it replaced.
 */
package org.zj2.lite.common.data;

import java.io.Serializable;

/**
 * 键值对
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class KeyValue<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    protected K key;
    protected V value;

    /**
     * Leaves value null until setValue is called.
     */
    public KeyValue(K key) {
        this.key = key;
    }

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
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
