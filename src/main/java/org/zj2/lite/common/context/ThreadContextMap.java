/*
 * Holds one thread's context values in two maps keyed by ThreadContext id: one for values that
 * stay in the thread and one for values handed to async tasks. A FastThread carries its own map,
 * while any other thread gets one lazily in a ThreadLocal through current(). copyTransmitContexts
 * and replaceTransmitContexts let a caller snapshot one thread's transmitted values and install
 * them in another thread.
 */
package org.zj2.lite.common.context;

import org.zj2.lite.common.data.IntKeyValue;
import org.zj2.lite.common.util.CollUtil;
import org.zj2.lite.common.util.FastThread;
import org.zj2.lite.util.collection.IntMap;

/**
 * 线程的上下文集合, {@link FastThread} 持有于字段中, 其他线程存放于 ThreadLocal
 */
public class ThreadContextMap {
    private static final ThreadLocal<ThreadContextMap> LOCAL = new ThreadLocal<>();

    private final IntMap<Object> contexts = new IntMap<>();
    private final IntMap<Object> transmitContexts = new IntMap<>();

    /**
     * 当前线程的上下文集合, 没有时返回 null
     */
    public static ThreadContextMap get() {
        Thread thread = Thread.currentThread();
        return thread instanceof FastThread ? ((FastThread) thread).contextMap() : LOCAL.get();
    }

    /**
     * 当前线程的上下文集合, 没有时创建
     */
    public static ThreadContextMap current() {
        ThreadContextMap map = get();
        if (map == null) {
            // Only ordinary threads reach here, because a FastThread's map is created with the
            // thread and is never null.
            LOCAL.set(map = new ThreadContextMap());
        }
        return map;
    }

    IntMap<Object> contexts(boolean transmit) {
        return transmit ? transmitContexts : contexts;
    }

    /**
     * 复制传递的上下文, 没有时返回 null
     */
    @SuppressWarnings("unchecked")
    public IntKeyValue<Object>[] copyTransmitContexts() {
        if (transmitContexts.isEmpty()) {
            return null;
        }
        // The entries are new but the values are shared, so a transmitted AtomicReference is the
        // same object in both threads.
        IntKeyValue<Object>[] copies = new IntKeyValue[transmitContexts.size()];
        int i = 0;
        for (IntKeyValue<Object> entry : transmitContexts.entrySet()) {
            copies[i++] = new IntKeyValue<>(entry.getKey(), entry.getValue());
        }
        return copies;
    }

    /**
     * 替换当前的传递上下文, contexts 为 null 时清空
     */
    public void replaceTransmitContexts(IntKeyValue<Object>[] contexts) {
        // Clearing first means that null or an empty array leaves no transmitted values, since
        // size(null) is 0.
        transmitContexts.clear();
        for (int i = 0, len = CollUtil.size(contexts); i < len; i++) {
            transmitContexts.put(contexts[i].getKey(), contexts[i].getValue());
        }
    }
}
