/*
 * Defines two shared Error singletons: one stops every later step and one stops only later
 * sub-steps, and the all flag tells them apart. Because they are Errors, a catch of Exception does
 * not stop them.
 */
package org.zj2.lite.helper.entity;

/**
 * 业务拦截的Error（用于异常处理）
 * <p>通过处理方式定义拦截类型</p>
 *
 * @see org.zj2.lite.helper.handler.BizFunc#INTERCEPTED
 * @see org.zj2.lite.helper.handler.BizFunc#SUB_INTERCEPTED
 */
public final class BizInterceptedError extends Error {

    private static final long serialVersionUID = 20220403095906L;

    /**
     * 所有拦截的错误（后续所有处理都不会执行）
     */
    public static final BizInterceptedError ALL_INTERCEPTED = new BizInterceptedError(true);

    /**
     * 子类拦截的错误（后续子类处理不会执行）
     */
    public static final BizInterceptedError SUB_INTERCEPTED = new BizInterceptedError(false);

    /**
     * 当前Error的所有还是子类拦截
     */
    public final boolean all;

    private BizInterceptedError(boolean all) {
        this.all = all;
        // Clears the stack trace captured at construction, since each instance is a shared static
        // constant and its creation site says nothing about where it is later used.
        this.setStackTrace(new StackTraceElement[0]);
    }

}
