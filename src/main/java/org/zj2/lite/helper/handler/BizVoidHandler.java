package org.zj2.lite.helper.handler;

/**
 * 无返回值的处理函数
 *
 * @param <C> 业务上下文类型
 * @see BizValidator
 */
public interface BizVoidHandler<C> extends BizFunc {

    /**
     * 处理方法
     *
     * @param context 业务上下文
     */
    void handle(C context);

}
