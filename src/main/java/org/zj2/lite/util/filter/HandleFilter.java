package org.zj2.lite.util.filter;

/**
 * 处理过滤器, 调用 {@link HandleFilterChain#doFilter()} 继续后续处理
 *
 * @param <S> 请求类型
 * @param <R> 结果类型
 */
@FunctionalInterface
public interface HandleFilter<S, R> {
    /**
     * Return chain.doFilter() to continue. Returning without calling it skips every later filter.
     */
    R doFilter(HandleFilterChain<S, R> chain);
}
