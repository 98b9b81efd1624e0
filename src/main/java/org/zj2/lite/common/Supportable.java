package org.zj2.lite.common;

/**
 * 是否支持处理某个对象
 *
 * @param <T> 对象类型
 */
public interface Supportable<T> {
    /**
     * Executors use this to decide whether they handle a function.
     */
    boolean supports(T target);
}
