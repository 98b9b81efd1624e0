/*
 * Runs a task again and again on its own thread, about once per period, until it is shut down. The
 * MonitorRunnable loop keeps a deadline that moves forward by whole periods, waits out the time
 * left after each run, and logs task failures without stopping. start launches the thread.
 * shutdown clears the running flag and interrupts the thread, so a pending wait ends early.
 */
package org.zj2.lite.util.thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj2.lite.common.Shutdownable;

/**
 * 周期监控器, 使用wait(x)实现周期等待, 间隔时间只是大致精度
 */
public class PeriodMonitor implements Shutdownable {
    private static final Logger log = LoggerFactory.getLogger(PeriodMonitor.class);

    private static class MonitorRunnable implements Runnable {
        private final Runnable task;
        private final long periodTime;
        /**
         * Volatile, so the loop sees the value that shutdown writes from another thread.
         */
        private volatile boolean running;

        private MonitorRunnable(Runnable task, long periodTime) {
            this.task = task;
            this.periodTime = periodTime;
            this.running = true;
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            long nextPeriodTime = currentTime + this.periodTime;
            long timeout;
            while (this.running) {
                try {
                    this.task.run();
                } catch (Throwable e) {
                    log.error("schedule monitor error", e);
                }
                currentTime = System.currentTimeMillis();
                // Example with a 1000 ms period started at 0: a run that ends at 200 waits 800 ms
                // and moves the deadline to 2000. A run that ends at 2500 skips the wait, moves
                // the deadline past 2000 to 3000 and runs the task again at once.
                if ((timeout = nextPeriodTime - currentTime) > 0) {
                    nextPeriodTime += periodTime;
                    synchronized (this) {
                        // 等待至下一周期, shutdown时被interrupt唤醒
                        try {
                            // The caught exception is ignored; the loop condition decides whether
                            // to go on.
                            this.wait(timeout);
                        } catch (Throwable ignored) {
                        }
                    }
                } else {
                    // 跳过已过期的周期
                    while (nextPeriodTime <= currentTime) {
                        nextPeriodTime += this.periodTime;
                    }
                }
            }
        }
    }

    private final Thread thread;
    private final MonitorRunnable runnable;

    public PeriodMonitor(Runnable task) {
        this(task, 1000L);
    }

    /**
     * @param task       监控逻辑
     * @param periodTime 周期时间(毫秒)
     */
    public PeriodMonitor(Runnable task, long periodTime) {
        this(FastThreadFactory.INSTANCE, task, periodTime);
    }

    /**
     * @param threadFactory 线程工厂
     * @param task          监控逻辑
     * @param periodTime    周期时间(毫秒)
     */
    public PeriodMonitor(FastThreadFactory threadFactory, Runnable task, long periodTime) {
        this.runnable = new MonitorRunnable(task, periodTime);
        this.thread = (threadFactory == null ? FastThreadFactory.INSTANCE : threadFactory).newThread(this.runnable);
    }

    /**
     * 开始启动监控
     */
    public void start() {
        // Thread.start may be called only once, so a second start throws
        // IllegalThreadStateException.
        this.thread.start();
    }

    public long getPeriodTime() {
        return this.runnable.periodTime;
    }

    public boolean isRunning() {
        return this.runnable.running;
    }

    public void shutdown() {
        // 标记停止并唤醒监控线程
        this.runnable.running = false;
        this.thread.interrupt();
    }
}
