/*
 * Holds a single shared Error that serves as a return signal; the private constructor keeps
 * INSTANCE the only instance.
 */
package org.zj2.lite.helper.entity;

/**
 * 返回处理的Error（用于异常处理）
 *
 * @see org.zj2.lite.helper.handler.BizFunc#RETURN
 */
public final class BizReturnError extends Error {

    private static final long serialVersionUID = 20220403095906L;

    /**
     * 返回实例
     */
    @SuppressWarnings("all")
    public static final BizReturnError INSTANCE = new BizReturnError();

    private BizReturnError() {
        // Drops the construction-time stack trace, which would only point at class initialization.
        this.setStackTrace(new StackTraceElement[0]);
    }

}
