package org.zj2.lite.common.context;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * 线程上下文: 每个线程一个值, 首次 get() 时由 supplier 创建, 存放于线程的 {@link ThreadContextMap}
 *
 * @param <T> 值类型
 */
public class ThreadContext<T> {
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger();

    /**
     * Each instance gets a distinct id, starting at 1. The id is the key in every thread's map.
     */
    private final int id = ID_GENERATOR.incrementAndGet();
    private final Supplier<T> supplier;
    private final boolean transmit;

    public ThreadContext(Supplier<T> supplier) {
        this(supplier, false);
    }

    /**
     * @param transmit 是否随异步任务传递到其他线程
     * @see org.zj2.lite.util.thread.AsyncContextCommand
     */
    public ThreadContext(Supplier<T> supplier, boolean transmit) {
        this.supplier = supplier;
        this.transmit = transmit;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        // The supplier runs at most once per thread per context. transmit picks which map holds
        // the value.
        return (T) ThreadContextMap.current().contexts(transmit).computeIfAbsent(id, k -> supplier.get());
    }
}
