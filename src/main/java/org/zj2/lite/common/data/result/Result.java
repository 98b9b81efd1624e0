/*
 * Read-only view of an outcome: a success flag, a status code and a message.
 */
package org.zj2.lite.common.data.result;

/**
 * 服务处理结果
 */
public interface Result {
    boolean isSuccess();

    int getStatus();

    String getMsg();
}
