/*
 * String helpers built on slf4j's message formatter and on StringBuilder.
 */
package org.zj2.lite.common.util;

import org.slf4j.helpers.MessageFormatter;

/**
 * 字符串工具
 */
public class StrUtil {
    /**
     * 格式化字符串, 占位符为 {} (同 slf4j)
     */
    public static String format(String format, Object... args) {
        // An extra {} with no matching argument stays as {} in the output.
        return MessageFormatter.arrayFormat(format, args, null).getMessage();
    }

    /**
     * 拼接字符串
     */
    public static String concat(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // null values are appended as the text null.
            sb.append(value);
        }
        return sb.toString();
    }
}
