/*
 * Carries one request through a pipeline's filters in order and then to a final handler, holding
 * the per-call state that filters read and change. A pipeline fills the chain with set, runs it
 * with doFilter and clears it with reset, and isFree tells the pipeline whether the chain can be
 * reused. Each filter gets the chain and continues by calling doFilter again, so filters run
 * nested and can act both before and after the ones behind them.
 */
package org.zj2.lite.util.filter;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.zj2.lite.util.collection.DynamicArray;

/**
 * 多处理(处理处理请求得到结果)责任链
 *
 **/
public class HandleFilterChain<S, R> {
    private HandleFilterPipeline<S, R> pipeline;
    private Function<S, R> handler;
    private BiFunction<HandleFilterChain<S, R>, S, R> biHandler;

    private S rootRequest;
    private S request;
    private Object context;

    /**
     * Filter list and its cached size, both taken from the pipeline in set; idx is the position of
     * the next filter to run.
     */
    private DynamicArray<HandleFilter<S, R>> filters;
    private int length;
    private int idx;

    protected boolean isFree() {
        return pipeline == null;
    }

    protected void set(HandleFilterPipeline<S, R> pipeline, Object context, S request, Function<S, R> handler, BiFunction<HandleFilterChain<S, R>, S, R> biHandler) {
        this.pipeline = pipeline;
        this.rootRequest = request;
        this.request = request;
        this.context = context;
        this.handler = handler;
        this.biHandler = biHandler;

        this.filters = pipeline.filters;
        this.length = filters == null ? 0 : filters.size();
        this.idx = 0;
    }

    protected void reset() {
        pipeline = null;
        handler = null;
        biHandler = null;
        rootRequest = null;
        request = null;
        context = null;
        filters = null;
    }

    /**
     * 初始请求
     */
    public S rootRequest() {
        return rootRequest;
    }

    public S request() {
        return request;
    }

    /**
     * 上下文
     */
    @SuppressWarnings("unchecked")
    public <T> T context() {
        return (T) context;
    }

    /**
     * 设置新的request
     */
    public HandleFilterChain<S, R> request(S request) {
        this.request = request;
        return this;
    }

    /**
     * 获取使用此chain的pipeline
     */
    public HandleFilterPipeline<S, R> pipeline() {
        return pipeline;
    }

    /**
     * idx is advanced before the filter runs, so the filter's own doFilter call reaches the next
     * filter. With filters A and B, A runs (idx 1), then B (idx 2), then the handler gets the
     * current request. A filter that returns without calling doFilter ends the chain, and its
     * value is the result.
     */
    public R doFilter() {
        int current = idx;
        if (current < length) {
            idx++;
            return filters.rawGet(current).doFilter(this);
        }

        if (handler != null) {
            return handler.apply(request);
        }
        if (biHandler != null) {
            return biHandler.apply(this, request);
        }
        return null;
    }

    public R doFilter(S request) {
        this.request = request;
        return doFilter();
    }

}
