package org.zj2.lite.util;

/**
 * 异步/并发辅助工具
 */
public class AsyncUtil {
    private static final int SPIN_COUNT = 64;

    /**
     * 自旋等待, 超过自旋次数后让出 CPU
     *
     * @param count 已尝试次数
     * @return count + 1
     */
    public static int tryYield(int count) {
        // Counts 0 to 63 spin. From 64 on, the thread yields.
        if (count < SPIN_COUNT) {
            Thread.onSpinWait();
        } else {
            Thread.yield();
        }
        return count + 1;
    }
}
