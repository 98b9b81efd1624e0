package org.zj2.lite.helper.entity;

import java.io.Serializable;

/**
 * 业务链耗时持有者
 *
 */
public class TimeConsuming implements Serializable {
    private static final long serialVersionUID = 1669958093043210665L;

    /**
     * 名称
     */
    protected final String name;
    /**
     * 开始时间戳
     */
    protected final long startTime;
    /**
     * 结束时间戳
     */
    protected long endTime;

    /**
     * 构造函数
     *
     * @param name 名称
     */
    public TimeConsuming(String name) {
        // The start time is taken at construction, in epoch milliseconds.
        this(name, System.currentTimeMillis());
    }

    /**
     * 构造函数
     *
     * @param name 名称
     * @param time 开始时间
     */
    public TimeConsuming(String name, long time) {
        this.name = name;
        this.startTime = time;
        // An end time of 0 marks the timing as not yet finished.
        this.endTime = 0;
    }

    /**
     * 获取名称
     *
     * @return 名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取开始时间戳
     *
     * @return 毫秒时间戳
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 获取结束时间戳
     *
     * @return 毫秒时间戳
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * 完成操作
     */
    protected void finish() {
        // Only the first call records the end time; later calls keep it unchanged.
        if (this.endTime == 0) {
            this.endTime = System.currentTimeMillis();
        }
    }

}
