package org.zj2.lite.helper.handler;

import org.zj2.lite.util.RBuilder;

/**
 * 校验函数接口
 *
 * @param <C> 业务上下文类型
 */
public interface BizValidator<C> extends BizFunc {

    /**
     * 基础校验
     *
     * @param context 业务上下文
     * @param builder 异常结果
     */
    void valid(C context, RBuilder builder);

}
