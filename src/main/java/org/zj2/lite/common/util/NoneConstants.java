package org.zj2.lite.common.util;

/**
 * 空值常量
 */
public class NoneConstants {
    /**
     * 表示 "无值" 的哨兵对象
     */
    public static final Object NONE_OBJ = new Object();
}
