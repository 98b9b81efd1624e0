/*
 * State of one run of a ChainBizHandler: the current business context, the result, the
 * interception state and the error-ignoring flag. Each run is linked to the run of the enclosing
 * chain. Executors read and replace the context and result while handlers run, and the chain reads
 * the state when it finishes.
 */
package org.zj2.lite.helper.chain;

import org.slf4j.Logger;
import org.zj2.lite.helper.BizLogger;
import org.zj2.lite.helper.BizLoggerContext;
import org.zj2.lite.helper.DefLogger;
import org.zj2.lite.helper.entity.TimeConsuming;

/**
 * 执行链的一次执行
 *
 * @see ChainBizHandler
 */
public class ChainBizContext extends TimeConsuming implements BizLoggerContext {
    private static final long serialVersionUID = 1L;

    private final transient Logger log;
    private final ChainBizContext parent;
    private Object context;
    private Object result;
    /**
     * Starts as NEXT and changes only on an interception; the chain reports success only while the
     * state is NEXT.
     */
    private ChainState state = ChainState.NEXT;
    private boolean ignoreError;

    /**
     * Package-private, because runs are created by ChainBizHandler.handle.
     */
    ChainBizContext(String name, Logger log, ChainBizContext parent, Object context) {
        super(name);
        this.log = log;
        this.parent = parent;
        this.context = context;
    }

    @Override
    public BizLogger logger() {
        // Builds a new logger on each call, tagged with the run's name.
        return new DefLogger(log).tag(name);
    }

    /**
     * 上级执行链的执行, 顶层时为 null
     */
    public ChainBizContext getParent() {
        return parent;
    }

    /**
     * 当前业务上下文
     */
    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    /**
     * 执行结果
     */
    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    ChainState getState() {
        return state;
    }

    void setState(ChainState state) {
        this.state = state;
    }

    /**
     * 启用忽略异常: 处理的异常记录日志后继续执行
     */
    public void enableIgnoreError() {
        this.ignoreError = true;
    }

    public boolean isIgnoreError() {
        return ignoreError;
    }

    @Override
    protected void finish() {
        super.finish();
    }
}
