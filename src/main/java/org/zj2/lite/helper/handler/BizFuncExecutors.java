/*
 * Adapts each kind of business function to the BizFuncExecutor interface. Each constant pairs a
 * handler type with how that handler is called on the current run and its context. The context
 * builder and sub-chain executors are what let ChainBizHandler replace contexts and nest chains.
 */
package org.zj2.lite.helper.handler;

import org.zj2.lite.common.data.result.Result;
import org.zj2.lite.helper.chain.ChainBizContext;
import org.zj2.lite.helper.chain.ChainBizHandler;
import org.zj2.lite.util.ErrUtil;
import org.zj2.lite.util.RBuilder;

/**
 * 内置的业务函数执行器, 由 {@link BizHandlerUtil} 按声明顺序扫描加载
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BizFuncExecutors {
    /**
     * 校验: 校验失败时抛出 {@link ErrUtil#failure(Result)}
     */
    public static final BizFuncExecutor VALIDATOR = of(BizValidator.class, (context, handler, param) -> {
        // A fresh builder per call starts as a success with status 200, and only a fail call turns
        // it into a failure.
        RBuilder builder = new RBuilder();
        handler.valid(param, builder);
        Result result = builder.build();
        if (!result.isSuccess()) {
            throw ErrUtil.failure(result);
        }
    });

    public static final BizFuncExecutor VOID_HANDLER = of(BizVoidHandler.class, (context, handler, param) -> handler.handle(param));

    /**
     * 返回值作为执行链的结果
     */
    public static final BizFuncExecutor RESP_HANDLER = of(BizRespHandler.class,
            (context, handler, param) -> context.setResult(handler.handle(param)));

    /**
     * 创建的上下文作为当前链后续处理的上下文
     */
    public static final BizFuncExecutor CONTEXT_BUILDER = of(BizContextBuilder.class, (context, handler, param) -> {
        ChainBizContext parent = context.getParent();
        // The builder gets the parent run's context, or null for a top-level chain, plus the
        // current context; its return value becomes the context for the handlers that follow.
        context.setContext(handler.build(parent == null ? null : parent.getContext(), param));
    });

    /**
     * 执行链作为当前链的子链执行
     */
    public static final BizFuncExecutor HANDLER = of(BizHandler.class, (context, handler, param) -> {
        // Chains run nested with this run as their parent, so their interceptions and returns
        // propagate; for other handlers the boolean result is ignored.
        if (handler instanceof ChainBizHandler) {
            ((ChainBizHandler) handler).handle(context, param);
        } else {
            handler.handle(param);
        }
    });

    private interface Execution<F extends BizFunc> {
        void execute(ChainBizContext context, F handler, Object param);
    }

    private static <F extends BizFunc> BizFuncExecutor of(Class<F> type, Execution<F> execution) {
        return new BizFuncExecutor() {
            @Override
            public boolean supports(BizFunc handler) {
                // Matching is by runtime type, so a handler that implements two function types is
                // claimed by whichever executor is checked first.
                return type.isInstance(handler);
            }

            @Override
            public boolean execute(ChainBizContext context, BizFunc handler, Object param) {
                execution.execute(context, type.cast(handler), param);
                // Always reports the call as executed.
                return true;
            }
        };
    }
}
