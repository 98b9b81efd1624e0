/*
 * Checks that AsyncContextCommand carries ThreadContext values created as transmitted from the
 * thread that makes the command to the thread that runs it, while other contexts start empty
 * there. The values do not stay behind on a pool thread once the command finishes. A failing
 * command logs its exception once and rethrows it. FastThreadFactory builds threads from a name
 * prefix, a priority and a daemon flag, and PeriodMonitor reruns its task each period until
 * shutdown, even after the task has thrown.
 */
package org.zj2.lite.util.thread;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.zj2.lite.common.context.ThreadContext;
import org.zj2.lite.common.util.FastThread;

class ThreadTest {
    /**
     * The true argument marks this context as transmitted; LOCAL, built without it, is not carried
     * to other threads.
     */
    static final ThreadContext<AtomicReference<String>> TRANSMITTED = new ThreadContext<>(AtomicReference::new, true);
    static final ThreadContext<AtomicReference<String>> LOCAL = new ThreadContext<>(AtomicReference::new);

    @Test
    void commandSeesTransmittedContextsOfItsMaker() throws Exception {
        TRANSMITTED.get().set("from main");
        LOCAL.get().set("main only");
        AtomicReference<String> seen = new AtomicReference<>();
        // The command is built on the test thread but runs on the new one, where LOCAL's supplier
        // gives a fresh reference holding null.
        Runnable command = new AsyncContextCommand(() -> seen.set(TRANSMITTED.get().get() + "|" + LOCAL.get().get()));
        Thread fast = FastThreadFactory.INSTANCE.newThread(command);
        fast.start();
        fast.join();
        assertEquals("from main|null", seen.get());

        TRANSMITTED.get().set("changed");
        // A plain Thread, not one from the factory, still gets the transmitted value, so carrying
        // it does not depend on the thread type.
        Thread plain = new Thread(new AsyncContextCommand(() -> seen.set(TRANSMITTED.get().get())));
        plain.start();
        plain.join();
        assertEquals("changed", seen.get());

        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // After the command ends, a task on the same single pool thread sees no transmitted
            // value, so the command does not leave its values on the thread.
            pool.submit(new AsyncContextCommand(() -> { })).get();
            assertNull(pool.submit(() -> TRANSMITTED.get().get()).get());
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void failingCommandIsLoggedAndThrown() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        // Casting to the logback Logger lets a ListAppender capture the events this class logs.
        Logger logger = (Logger) LoggerFactory.getLogger(AsyncContextCommand.class);
        logger.addAppender(appender);
        try {
            AsyncContextCommand command = new AsyncContextCommand(() -> {
                throw new IllegalStateException("boom");
            });
            // The original exception is rethrown unchanged, and it is logged exactly once with the
            // throwable attached.
            assertEquals("boom", assertThrows(IllegalStateException.class, command::run).getMessage());
            assertEquals(1, appender.list.size());
            assertEquals("boom", appender.list.get(0).getThrowableProxy().getMessage());
        } finally {
            // Detaching keeps the appender from collecting events after this test.
            logger.detachAppender(appender);
        }
    }

    @Test
    void factoryMakesNamedThreads() {
        // Names are the prefix plus "_" and a number, and each thread gets a different number.
        FastThreadFactory factory = FastThreadFactory.newInstance("worker", Thread.MAX_PRIORITY, true);
        Thread first = factory.newThread(() -> { });
        Thread second = factory.newThread(() -> { });
        assertInstanceOf(FastThread.class, first);
        assertTrue(first.getName().matches("worker_\\d+"), first.getName());
        assertNotEquals(first.getName(), second.getName());
        assertEquals(Thread.MAX_PRIORITY, first.getPriority());
        assertTrue(first.isDaemon());
        // The shared INSTANCE makes non-daemon threads with normal priority and the prefix "AT_".
        Thread normal = FastThreadFactory.INSTANCE.newThread(() -> { });
        assertFalse(normal.isDaemon());
        assertEquals(Thread.NORM_PRIORITY, normal.getPriority());
        assertTrue(normal.getName().startsWith("AT_"));
        assertTrue(FastThreadFactory.nextThreadName("x_").matches("x_\\d+"));
    }

    @Test
    void monitorRunsEachPeriodUntilShutdown() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        // The first run throws; reaching four runs shows the exception does not stop the 20 ms
        // schedule.
        PeriodMonitor monitor = new PeriodMonitor(() -> {
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("first run fails");
            }
        }, 20);
        monitor.start();
        // The 10-second deadline bounds the wait so a stalled monitor fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 10_000;
        while (runs.get() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(runs.get() >= 4);
        monitor.shutdown();
        assertFalse(monitor.isRunning());
        // The 50 ms pause lets any run already in progress finish; the count must then stay fixed
        // for 100 ms, about five periods.
        Thread.sleep(50);
        int stopped = runs.get();
        Thread.sleep(100);
        assertEquals(stopped, runs.get());
    }
}
