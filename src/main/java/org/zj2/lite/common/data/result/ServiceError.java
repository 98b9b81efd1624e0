/*
 * Unchecked exception that doubles as a Result. It is built through instance() and filled by
 * chained setters that each return this. Its message is the msg field, and its constructor skips
 * capturing a stack.
 */
package org.zj2.lite.common.data.result;

import org.zj2.lite.common.util.StrUtil;

/**
 * 服务异常, 异常信息即结果信息; 不构建异常堆栈
 */
public class ServiceError extends RuntimeException implements Result {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private int status;
    private String msg;

    public static ServiceError instance() {
        return new ServiceError();
    }

    protected ServiceError() {
        // Passes a null message and cause and turns off both suppression and stack trace writing,
        // so no stack is filled in.
        super(null, null, false, false);
    }

    /**
     * 是否带有异常堆栈
     */
    public boolean isStack() {
        // Returns false for errors made by the constructor above, because their stack trace stays
        // empty.
        return getStackTrace().length > 0;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    public ServiceError setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public ServiceError setStatus(int status) {
        this.status = status;
        return this;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    public ServiceError setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    /**
     * 设置格式化信息, 占位符为 {}
     */
    public ServiceError setMsg(String format, Object... args) {
        return setMsg(StrUtil.format(format, args));
    }

    @Override
    public String getMessage() {
        // Overridden so that getMessage reports msg, which stays null until a setMsg call.
        return msg;
    }
}
