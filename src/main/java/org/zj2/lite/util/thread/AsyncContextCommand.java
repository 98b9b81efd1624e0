/*
 * Wraps a task so that it runs with the transmit contexts and SkyWalking trace id of the thread
 * that created it. The constructor captures both. run installs the captured contexts on the
 * executing thread, runs run0, logs and rethrows any failure, and afterwards puts back the
 * contexts the thread had before.
 */
package org.zj2.lite.util.thread;

import lombok.SneakyThrows;
import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.apache.skywalking.apm.toolkit.trace.TraceCrossThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj2.lite.common.context.ThreadContextMap;
import org.zj2.lite.common.data.IntKeyValue;

/**
 * 带扩展上下文的异步任务
 */
@TraceCrossThread
public class AsyncContextCommand implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncContextCommand.class);

    private static IntKeyValue<Object>[] copyAllTransmitContexts() {
        ThreadContextMap map = ThreadContextMap.get();
        return map == null ? null : map.copyTransmitContexts();
    }

    private static void replaceAllTransmitContexts(IntKeyValue<Object>[] contexts) {
        // A null or empty capture leaves the current thread's contexts as they are.
        if (contexts != null && contexts.length > 0) {
            ThreadContextMap.current().replaceTransmitContexts(contexts);
        }
    }

    /**
     * 跟踪器id
     */
    private final String tid;
    private final Runnable command;
    private final IntKeyValue<Object>[] contexts;

    /**
     * For subclasses that override run0 instead of passing in a task.
     */
    protected AsyncContextCommand() {
        this(null);
    }

    public AsyncContextCommand(Runnable command) {
        this.contexts = copyAllTransmitContexts();
        this.command = command;

        this.tid = TraceContext.traceId();
    }

    @Override
    @SneakyThrows
    public final void run() {
        // thread上下文切换, 结束后恢复线程原有的上下文
        final IntKeyValue<Object>[] previous = copyAllTransmitContexts();
        replaceAllTransmitContexts(this.contexts);

        try {
            run0();
        } catch (Throwable e) {
            LOGGER.error("[异步任务执行异常]", e);
            throw e;
        } finally {
            final ThreadContextMap map = ThreadContextMap.get();
            if (map != null) {
                map.replaceTransmitContexts(previous);
            }
        }
    }

    protected void run0() throws Throwable {
        if (this.command != null) {
            this.command.run();
        }
    }

    public String getTid() {
        return tid;
    }

}
