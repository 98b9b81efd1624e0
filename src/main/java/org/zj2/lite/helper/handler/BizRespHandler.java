package org.zj2.lite.helper.handler;

/**
 * 有返回值的处理函数
 *
 * @param <S> 参数类型
 * @param <R> 返回类型
 */
public interface BizRespHandler<S, R> extends BizFunc {

    /**
     * 处理函数
     *
     * @param param 参数
     * @return 结果
     */
    R handle(S param);

}
