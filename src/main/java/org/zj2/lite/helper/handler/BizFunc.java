package org.zj2.lite.helper.handler;

import org.zj2.lite.helper.entity.BizInterceptedError;
import org.zj2.lite.helper.entity.BizReturnError;

/**
 * 业务函数接口
 * <p>
 *     业务函数接口通过Spring的Bean加载{@link BizHandlerUtil#getHandler(Class)}或执行链构造器
 *     {@link org.zj2.lite.helper.chain.ChainBizHandler.Builder}做业务处理构建。
 * </p>
 */
public interface BizFunc {

    /**
     * 所有组件拦截（后续所有的周期组件的处理都不会被执行）
     *
     * <p>执行链执行时会抛出异常，调用处自行处理</p>
     *
     * @see BizHandlerUtil
     * @see org.zj2.lite.helper.chain.ChainBizHandler
     */
    BizInterceptedError INTERCEPTED = BizInterceptedError.ALL_INTERCEPTED;

    /**
     * 子组件拦截（后续周期组件的处理都不会被执行）
     *
     * <p>执行链继续后续执行，拦截点不在执行范围内</p>
     *
     * @see BizHandlerUtil
     * @see org.zj2.lite.helper.chain.ChainBizHandler
     */
    BizInterceptedError SUB_INTERCEPTED = BizInterceptedError.SUB_INTERCEPTED;

    /**
     * 返回（组件链不会向下执行）
     *
     * <p>执行链立即结束执行，若抛出了Error则会被自动忽略</p>
     *
     * @see BizHandlerUtil
     * @see org.zj2.lite.helper.chain.ChainBizHandler
     */
    BizReturnError RETURN = BizReturnError.INSTANCE;

}
