/*
 * Collects a validation outcome: it is a success with status 200 until fail marks it failed with
 * status 400 and a formatted message.
 */
package org.zj2.lite.util;

import org.zj2.lite.common.IBuilder;
import org.zj2.lite.common.data.result.Result;
import org.zj2.lite.common.util.StrUtil;

/**
 * 校验结果构建器, 默认成功
 *
 * @see org.zj2.lite.helper.handler.BizValidator
 */
public class RBuilder implements IBuilder<Result>, Result {
    private boolean success = true;
    private int status = 200;
    private String msg;

    /**
     * 校验失败, 占位符为 {}
     */
    public RBuilder fail(String msgFormat, Object... args) {
        this.success = false;
        this.status = 400;
        // Each fail overwrites the message, so the message of the last failure wins.
        this.msg = StrUtil.format(msgFormat, args);
        return this;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    @Override
    public Result build() {
        // Returns itself, so fail calls made after build still change the built result.
        return this;
    }
}
