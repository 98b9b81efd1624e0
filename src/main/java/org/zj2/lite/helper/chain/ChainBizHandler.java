/*
 * Runs a fixed list of business functions in order over one context, handing each function to its
 * executor and nesting chains as sub-chains. Control flow uses exceptions. BizInterceptedError
 * ends this chain or every chain above it, and BizReturnError ends the chain and unwinds to the
 * top. Other errors either propagate or, when ignoring is on, are logged. Each run gets a fresh
 * ChainBizContext, and completion listeners among the handlers are told the result, the error and
 * the interception flag whatever happens.
 */
package org.zj2.lite.helper.chain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.zj2.lite.common.IBuilder;
import org.zj2.lite.helper.BizComponent;
import org.zj2.lite.helper.entity.BizInterceptedError;
import org.zj2.lite.helper.entity.BizReturnError;
import org.zj2.lite.helper.handler.BizCompletedListener;
import org.zj2.lite.helper.handler.BizContextBuilder;
import org.zj2.lite.helper.handler.BizEnableIgnoreError;
import org.zj2.lite.helper.handler.BizFunc;
import org.zj2.lite.helper.handler.BizFuncExecutor;
import org.zj2.lite.helper.handler.BizHandler;
import org.zj2.lite.helper.handler.BizHandlerUtil;

/**
 * 执行链: 按顺序通过支持的 {@link BizFuncExecutor} 执行各业务函数
 *
 * @param <T> 业务上下文类型
 * @see BizFunc#RETURN
 * @see BizFunc#INTERCEPTED
 * @see BizFunc#SUB_INTERCEPTED
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ChainBizHandler<T> implements BizHandler<T> {
    private final String handlerName;
    private final Logger logger;
    private final BizFunc[] handlers;
    private final boolean ignoreError;

    public static <T> ChainBizHandler<T> of(BizFunc handler) {
        return ChainBizHandler.<T>builder().addHandler(handler).build();
    }

    public static <T> ChainBizHandler<T> of(BizFunc... handlers) {
        Builder<T> builder = builder();
        for (BizFunc handler : handlers) {
            builder.addHandler(handler);
        }
        return builder.build();
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    protected ChainBizHandler(String handlerName, Logger logger, BizFunc[] handlers) {
        this.handlerName = handlerName;
        this.logger = logger;
        this.handlers = handlers;
        // Ignoring errors is on for every run if any handler implements BizEnableIgnoreError.
        this.ignoreError = Arrays.stream(handlers).anyMatch(BizEnableIgnoreError.class::isInstance);
    }

    @Override
    public boolean handle(T context) {
        return handle(null, context);
    }

    /**
     * 作为 parent 的子链执行
     *
     * @param parent  上级执行链的执行, 顶层时为 null
     * @param context 业务上下文
     * @return 未被拦截时返回 true
     */
    public boolean handle(ChainBizContext parent, Object context) {
        // A new run per call keeps per-call state out of the chain, so one instance can serve many
        // calls.
        ChainBizContext run = new ChainBizContext(handlerName, logger, parent, context);
        if (ignoreError) {
            run.enableIgnoreError();
        }
        Throwable error = null;
        boolean intercepted = false;
        try {
            for (BizFunc handler : handlers) {
                execute(run, handler);
            }
        } catch (BizInterceptedError e) {
            intercepted = true;
            // If e.all is true, the state becomes ALL_INTERCEPTED and the error is rethrown to a
            // parent chain. If it is false, the state becomes SUB_INTERCEPTED and only this chain
            // stops.
            run.setState(e.all ? ChainState.ALL_INTERCEPTED : ChainState.SUB_INTERCEPTED);
            if (e.all && parent != null) {
                throw e;
            }
        } catch (BizReturnError e) {
            intercepted = true;
            // Nested chains rethrow so the return reaches the top chain. The top chain swallows it
            // and, with its state still NEXT, returns true.
            if (parent != null) {
                throw e;
            }
        } catch (Throwable e) {
            error = e;
            // The error is kept for the listeners, then rethrown unchanged.
            throw e;
        } finally {
            // Runs on every exit, including a rethrow, so timing always ends and listeners also
            // hear about failures.
            run.finish();
            for (BizFunc handler : handlers) {
                if (handler instanceof BizCompletedListener) {
                    ((BizCompletedListener) handler).onCompleted(run.getResult(), error, intercepted);
                }
            }
        }
        // A top chain stopped by a non-all interception ends SUB_INTERCEPTED and returns false;
        // one ended by BizReturnError returns true.
        return run.getState() == ChainState.NEXT;
    }

    private void execute(ChainBizContext run, BizFunc handler) {
        try {
            // Handlers that no executor supports are skipped without notice.
            BizFuncExecutor executor = BizHandlerUtil.getExecutor(handler);
            if (executor != null) {
                executor.execute(run, handler, run.getContext());
            }
        } catch (BizInterceptedError | BizReturnError e) {
            // Interceptions and returns pass through even when errors are ignored.
            throw e;
        } catch (Throwable e) {
            if (!run.isIgnoreError()) {
                throw e;
            }
            // With ignoring on, the failure is logged and the loop moves on to the next handler.
            run.logger().error(e, "忽略业务处理异常: {}", handler.getClass().getName());
        }
    }

    public static class Builder<T> implements IBuilder<ChainBizHandler<T>> {
        private String handlerName;
        private Logger logger;
        private final List<BizFunc> handlers = new ArrayList<>();

        public Builder<T> handlerName(String handlerName) {
            this.handlerName = handlerName;
            return this;
        }

        public Builder<T> logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * 添加处理类型, 处理取自 {@link BizHandlerUtil#getHandler(Class)};
         * {@link BizComponent#contextBuilder()} 不为空时, 在该上下文构建之后的子链中执行
         */
        public Builder<T> addHandler(Class<?> type) {
            BizFunc handler = BizHandlerUtil.getHandler((Class<BizFunc>) type);
            BizComponent component = type.getAnnotation(BizComponent.class);
            // The wrapping sub-chain runs the context builder first, so the built context replaces
            // the parent's context only inside that sub-chain. This builder's logger must be set
            // before this call, because it is copied at this point.
            if (component != null && component.contextBuilder() != BizContextBuilder.NoneContextBuilder.class) {
                handler = new Builder<>().handlerName(component.name()).logger(logger)
                        .addHandler(component.contextBuilder()).addHandler(handler).build();
            }
            return addHandler(handler);
        }

        public Builder<T> addHandler(BizFunc handler) {
            handlers.add(handler);
            return this;
        }

        @Override
        public ChainBizHandler<T> build() {
            // The handlers are copied to an array, so adding handlers to the builder later leaves
            // chains already built unchanged.
            return new ChainBizHandler<>(handlerName, logger, handlers.toArray(new BizFunc[0]));
        }
    }
}
