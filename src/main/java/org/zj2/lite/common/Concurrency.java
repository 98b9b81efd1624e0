package org.zj2.lite.common;

/**
 * 标记接口: 实现类支持多线程并发访问
 */
public interface Concurrency {
}
