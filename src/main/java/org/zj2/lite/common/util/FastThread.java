/*
 * Thread that owns its ThreadContextMap in a final field, so ThreadContextMap.get() reads the map
 * directly instead of going through a ThreadLocal.
 */
package org.zj2.lite.common.util;

import org.zj2.lite.common.context.ThreadContextMap;

/**
 * 自带线程上下文的线程, 访问上下文无需 ThreadLocal
 */
public class FastThread extends Thread {
    private final ThreadContextMap contextMap = new ThreadContextMap();

    public FastThread(Runnable target, String name) {
        super(target, name);
    }

    public ThreadContextMap contextMap() {
        return contextMap;
    }
}
