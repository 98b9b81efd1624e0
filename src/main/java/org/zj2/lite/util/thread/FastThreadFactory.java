/*
 * Creates FastThread instances with a fixed name prefix, priority and daemon flag, and builds
 * thread names of the form prefix_id. INSTANCE uses prefix AT, normal priority and non-daemon
 * threads.
 */
package org.zj2.lite.util.thread;

import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.StringUtils;
import org.zj2.lite.common.util.FastThread;
import org.zj2.lite.common.util.IdUtil;

/**
 * 快速线程工厂
 *
 */
public final class FastThreadFactory implements ThreadFactory {
    private static final String DEF_PREFIX = "AT";
    public static final FastThreadFactory INSTANCE = newInstance(DEF_PREFIX, Thread.NORM_PRIORITY, false);

    public static FastThreadFactory newInstance(String threadNamePrefix, int threadPriority, boolean daemon) {
        return new FastThreadFactory(threadNamePrefix, threadPriority, daemon);
    }

    private final String threadNamePrefix;
    private final int threadPriority;
    private final boolean daemon;

    private FastThreadFactory(String threadNamePrefix, int threadPriority, boolean daemon) {
        this.threadNamePrefix = threadNamePrefix;
        this.threadPriority = threadPriority;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new FastThread(r, nextThreadName(this.threadNamePrefix));
        // The daemon flag and the priority are set only when the new thread's defaults differ from
        // the configured values.
        if (t.isDaemon() != this.daemon) {
            t.setDaemon(this.daemon);
        }
        if (t.getPriority() != this.threadPriority) {
            t.setPriority(this.threadPriority);
        }
        return t;
    }

    /**
     * 获取线程名称
     */
    public static String nextThreadName() {
        return nextThreadName(DEF_PREFIX);
    }

    /**
     * 获取线程名称
     */
    public static String nextThreadName(String prefix) {
        // 格式: <prefix>_<id>
        StringBuilder sb = new StringBuilder(48);
        // A null or empty prefix falls back to AT. An underscore is added only when the prefix
        // does not already end with one, so both "job" and "job_" give "job_" followed by the id,
        // never "job__".
        sb.append(StringUtils.isEmpty(prefix) ? DEF_PREFIX : prefix);
        if (sb.charAt(sb.length() - 1) != '_') {
            sb.append('_');
        }
        sb.append(IdUtil.next());
        return sb.toString();
    }
}
