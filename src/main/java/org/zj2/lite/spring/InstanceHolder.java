/*
 * Lazily computes a value once and caches it for all threads, using double-checked locking on a
 * volatile field. A null result is stored as NoneConstants.NONE_OBJ, so an absent value is cached
 * too and getImpl is not retried; get maps that sentinel back to null. Subclasses override getImpl
 * to change how the value is produced, and setInstance can overwrite the cached value at any time.
 */
package org.zj2.lite.spring;

import java.util.function.Supplier;

import org.zj2.lite.common.util.NoneConstants;

public class InstanceHolder<T> {
    private volatile Object instance;
    protected final Supplier<?> supplier;

    public static <T> InstanceHolder<T> of(Supplier<T> supplier) {
        return new InstanceHolder<>(supplier);
    }

    protected InstanceHolder() {
        this(null);
    }

    protected InstanceHolder(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @SuppressWarnings("unchecked")
    public final T get() {
        Object result = instance;
        if (result == null) {
            synchronized (this) {
                // Re-reading inside the lock keeps a thread that waited from running getImpl a
                // second time.
                if ((result = instance) == null) {
                    result = getImpl();
                    instance = result == null ? NoneConstants.NONE_OBJ : result;
                }
            }
        }
        return (T) getObject(result);
    }

    private static Object getObject(Object result) {
        return result == NoneConstants.NONE_OBJ ? null : result;
    }

    protected Object getImpl() {
        return supplier == null ? null : supplier.get();
    }

    public final InstanceHolder<T> setInstance(T value) {
        synchronized (this) {
            instance = value == null ? NoneConstants.NONE_OBJ : value;
        }
        return this;
    }
}
