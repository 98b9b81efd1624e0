package org.zj2.lite.helper.handler;

/**
 * 业务处理
 *
 * @param <T> 业务上下文类型
 * @see BizHandlerUtil
 */
public interface BizHandler<T> extends BizFunc {
    /**
     * 空处理, 不做任何事
     */
    @SuppressWarnings("rawtypes")
    BizHandler EMPTY_HANDLER = context -> true;

    /**
     * 处理
     *
     * @param context 业务上下文
     * @return 未被拦截时返回 true
     */
    boolean handle(T context);
}
