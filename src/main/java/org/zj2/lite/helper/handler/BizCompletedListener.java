package org.zj2.lite.helper.handler;

/**
 * 业务处理完成监听器
 *
 * @param <T> 结果类型
 */
public interface BizCompletedListener<T> {

    /**
     * 当业务处理完成
     *
     * @param result 业务处理结果（异常时结果可能为 <b>null</b>）
     * @param throwable 异常（非拦截异常时，拦截异常指{@code Error.class} 的子类）
     * @param intercepted 是否拦截了异常或者返回
     * @see BizFunc#RETURN
     * @see BizFunc#INTERCEPTED
     * @see BizFunc#SUB_INTERCEPTED
     */
    void onCompleted(T result, Throwable throwable, boolean intercepted);

}
