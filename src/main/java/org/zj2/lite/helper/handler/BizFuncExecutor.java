package org.zj2.lite.helper.handler;

import org.zj2.lite.common.Supportable;
import org.zj2.lite.helper.chain.ChainBizContext;

/**
 * 业务函数执行器
 * <p>通过加载处理器执行器，在业务执行链中，通过执行器执行对应的处理器，可以让组件更加便捷。</p>
 *
 * @see BizFuncExecutors
 * @see BizHandlerUtil
 */
public interface BizFuncExecutor extends Supportable<BizFunc> {
    /**
     * 尝试执行
     *
     * @param context 当前业务上下文
     * @param handler 业务处理
     * @param param   参数信息
     * @return true 成功执行, false 未执行
     */
    boolean execute(ChainBizContext context, BizFunc handler, Object param);

}
