package org.zj2.lite.helper.chain;

/**
 * 链处理的状态
 *
 */
enum ChainState {
    /**
     * 未中断
     */
    NEXT,
    /**
     * 全部中断
     */
    ALL_INTERCEPTED,
    /**
     * 子链中断
     */
    SUB_INTERCEPTED,
}
