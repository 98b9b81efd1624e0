package org.zj2.lite.helper.handler;

/**
 * 业务上下文创建函数
 *
 * @param <P> 上一个业务上下文的类型
 * @param <C> 当前业务上下文的类型
 * @param <R> 创建的新的业务上下文的类型
 */
public interface BizContextBuilder<P, C, R> extends BizFunc {

    /**
     * 创建函数
     *
     * @param parentContext 上一个业务上下文
     * @param context 当前业务上下文
     * @return 新的业务上下文
     */
    R build(P parentContext, C context);

    /**
     * 无业务上下文创建函数
     */
    @SuppressWarnings("ALL")
    final class NoneContextBuilder implements BizContextBuilder<Object, Object, Object> {

        /**
         * The constructor is private, so only code inside BizContextBuilder can create one.
         */
        private NoneContextBuilder() {
        }

        @Override
        public Object build(Object parentContext, Object context) {
            // Always returns null, ignoring both contexts.
            return null;
        }

    }

}
