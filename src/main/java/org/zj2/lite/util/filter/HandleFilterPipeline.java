/*
 * Holds an ordered list of filters and runs a request through them to a handler, keeping the
 * per-call state in a HandleFilterChain. The Builder adds, inserts, replaces and removes filters
 * before build, and the pipeline itself only reads its list. Each doFilter gets a chain from
 * getFilterChain, fills it, runs it and resets it in a finally block, so the cached chain is free
 * again even if a filter or the handler throws.
 */
package org.zj2.lite.util.filter;

import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.zj2.lite.common.IBuilder;
import org.zj2.lite.common.context.ThreadContext;
import org.zj2.lite.util.collection.DynamicArray;

/**
 * 多处理(处理处理请求得到结果)过滤链, 多线程安全
 *
 **/
public class HandleFilterPipeline<S, R> {

    /**
     * Source of the reusable chain handed out by getFilterChain; chains come from
     * HandleFilterChain's no-argument constructor.
     */
    private static final ThreadContext<HandleFilterChain> CHAIN_THREAD_LOCAL = new ThreadContext<>(HandleFilterChain::new);

    public static <S, R> Builder<S, R> builder() {
        return new Builder<>();
    }

    public static class Builder<S, R> implements IBuilder<HandleFilterPipeline<S, R>> {
        /**
         * Created lazily by filters(), so a builder that never received a filter passes null to
         * build, and the pipeline then has no filter list.
         */
        private DynamicArray<HandleFilter<S, R>> filters;

        /**
         * 实例化并返回filters
         */
        protected final DynamicArray<HandleFilter<S, R>> filters() {
            if (filters == null) {
                filters = new DynamicArray<>();
            }
            return filters;
        }

        /**
         * Puts the filter ahead of every filter already added, so it runs first.
         */
        public Builder<S, R> addFirst(HandleFilter<S, R> filter) {
            filters().addFirst(filter);
            return this;
        }

        public Builder<S, R> add(HandleFilter<S, R> filter) {
            if (filter == null) {
                return this;
            }
            filters().add(filter);
            return this;
        }

        public Builder<S, R> add(Iterable<HandleFilter<S, R>> filters) {
            if (filters == null) {
                return this;
            }
            filters().addAll(filters);
            return this;
        }

        /**
         * 组合, 会将复制source的所有filter
         */
        public Builder<S, R> add(HandleFilterPipeline<S, R> pipeline) {
            if (pipeline != null) {
                // Appends the other pipeline's filters after this builder's current ones. A
                // pipeline built without filters holds null here, and the Iterable form of add
                // ignores null.
                add(pipeline.filters);
            }
            return this;
        }

        /**
         * 替换同类型一个
         */
        public Builder<S, R> replace(Class<? extends HandleFilter> srcFilterType, HandleFilter<S, R> dstFilter) {
            // Only the first filter that is an instance of the given type, subclasses included, is
            // replaced. If nothing matches, the builder is empty or the type is null, dstFilter is
            // appended instead.
            if (dstFilter == null) {
                return this;
            }

            DynamicArray<HandleFilter<S, R>> localFilters = this.filters;
            if (localFilters == null || srcFilterType == null) {
                // 追加
                add(dstFilter);
                return this;
            }

            int len = localFilters.size();
            for (int i = 0; i < len; i++) {
                HandleFilter<S, R> f = localFilters.rawGet(i);
                if (srcFilterType.isInstance(f)) {
                    // 替换
                    localFilters.set(i, dstFilter);
                    return this;
                }
            }
            // 追加
            add(dstFilter);
            return this;
        }

        /**
         * 替换指定一个
         */
        public Builder<S, R> replace(HandleFilter<?, ?> srcFilter, HandleFilter<S, R> dstFilter) {
            // Matches by identity (==), not equals. As with the type form, finding no match
            // appends dstFilter.
            if (srcFilter == null || dstFilter == null) {
                return this;
            }

            DynamicArray<HandleFilter<S, R>> localFilters = this.filters;
            if (localFilters == null) {
                // 追加
                add(dstFilter);
                return this;
            }

            int len = localFilters.size();
            for (int i = 0; i < len; i++) {
                HandleFilter<S, R> f = localFilters.rawGet(i);
                if (f == srcFilter) {
                    // 替换
                    localFilters.set(i, dstFilter);
                    return this;
                }
            }
            // 追加
            add(dstFilter);
            return this;
        }

        /**
         * Removes only the first filter of the type and then stops, so later filters of the same
         * type stay in the list.
         */
        public Builder<S, R> remove(Class<? extends HandleFilter> filterType) {
            DynamicArray<HandleFilter<S, R>> localFilters = this.filters;
            if (localFilters == null || filterType == null) {
                return this;
            }
            int len = localFilters.size();
            for (int i = 0; i < len; i++) {
                HandleFilter<S, R> f = localFilters.rawGet(i);
                if (filterType.isInstance(f)) {
                    localFilters.removeByIdx(i);
                    break;
                }
            }
            return this;
        }

        public Builder<S, R> remove(HandleFilter<?, ?> filter) {
            DynamicArray<HandleFilter<S, R>> localFilters = this.filters;
            if (localFilters == null || filter == null) {
                return this;
            }
            localFilters.remove(filter);
            return this;
        }

        @Override
        public HandleFilterPipeline<S, R> build() {
            return new HandleFilterPipeline<>(filters);
        }
    }

    protected final DynamicArray<HandleFilter<S, R>> filters;

    protected HandleFilterPipeline(Collection<HandleFilter<S, R>> filters) {
        // A null or empty collection becomes null, and the Function form of doFilter treats null
        // as having no filters.
        this.filters = filters == null || filters.isEmpty() ? null : new DynamicArray<>(filters);
    }

    /**
     * 过滤处理
     */
    public R doFilter(Object context, S request, Function<S, R> handler) {
        // 没有过滤器, 直达
        DynamicArray<HandleFilter<S, R>> filters = this.filters;
        // With no filters, the handler is called directly and no chain is taken.
        if (filters == null) {
            return handler.apply(request);
        }

        HandleFilterChain<S, R> chain = this.getFilterChain();
        try {
            chain.set(this, context, request, handler, null);
            return chain.doFilter();
        } finally {
            chain.reset();
        }
    }

    /**
     * @see #doFilter(Object, Object, Function)
     */
    public R doFilter(S request, Function<S, R> handler) {
        return doFilter(null, request, handler);
    }

    /**
     * 过滤处理
     */
    public R doFilter(Object context, S request, BiFunction<HandleFilterChain<S, R>, S, R> handler) {
        // There is no shortcut here. A null filter list gives the chain a length of 0, so doFilter
        // goes straight to the handler with the chain as its first argument.
        HandleFilterChain<S, R> chain = this.getFilterChain();
        try {
            chain.set(this, context, request, null, handler);
            return chain.doFilter();
        } finally {
            chain.reset();
        }
    }

    /**
     * @see #doFilter(Object, Object, BiFunction)
     */
    public R doFilter(S request, BiFunction<HandleFilterChain<S, R>, S, R> handler) {
        return doFilter(null, request, handler);
    }

    /**
     * 获取责任链
     */
    protected HandleFilterChain<S, R> getFilterChain() {
        HandleFilterChain<S, R> chain = CHAIN_THREAD_LOCAL.get();
        // The cached chain stays set while a call through it is running. A nested doFilter started
        // from a filter or handler then gets a new chain, so the outer call's index and request
        // are not overwritten.
        return chain.isFree() ? chain : new HandleFilterChain<>();
    }
}
