package org.zj2.lite.helper.handler;

/**
 * 启用忽略异常
 * <p>当处理定义继承此类并执行链构建时，自动设置{@link org.zj2.lite.helper.chain.ChainBizContext#enableIgnoreError()}</p>
 */
public interface BizEnableIgnoreError {

}
