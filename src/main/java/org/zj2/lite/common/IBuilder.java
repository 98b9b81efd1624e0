package org.zj2.lite.common;

/**
 * 构建器
 *
 * @param <T> 构建结果类型
 */
public interface IBuilder<T> {
    /**
     * An implementation may return itself; RBuilder does.
     */
    T build();
}
