package org.zj2.lite.common.util;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 布尔工具
 */
public class BooleanUtil {
    /**
     * "true", "yes", "y", "on", "t" (忽略大小写) 为 true
     */
    public static boolean isTrue(String value) {
        // Trimmed first. Null and any other text give false.
        return BooleanUtils.toBoolean(StringUtils.trim(value));
    }
}
