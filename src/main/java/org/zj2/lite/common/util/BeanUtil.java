/*
 * Creates an instance through Spring's BeanUtils, which makes a non-public no-arg constructor
 * accessible.
 */
package org.zj2.lite.common.util;

import org.springframework.beans.BeanUtils;

/**
 * Bean 工具
 */
public class BeanUtil {
    /**
     * 通过无参构造函数(含私有)创建实例
     */
    public static <T> T newInstance(Class<T> type) {
        return BeanUtils.instantiateClass(type);
    }
}
