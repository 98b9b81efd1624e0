/*
 * Null-tolerant array helpers for clearing arrays, reading their size and creating them with a
 * runtime component type.
 */
package org.zj2.lite.common.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * 集合与数组工具
 */
public class CollUtil {
    public static void arrayFillNull(Object[] array) {
        if (array != null) {
            Arrays.fill(array, null);
        }
    }

    /**
     * 将数组前 length 个元素置为 null
     */
    public static void arrayFillNull(Object[] array, int length) {
        // There is no null check here, and a length beyond the array throws
        // ArrayIndexOutOfBoundsException.
        Arrays.fill(array, 0, length, null);
    }

    public static int size(Object[] array) {
        // null counts as 0, which lets loops over optional arrays skip a separate null check.
        return array == null ? 0 : array.length;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] newArray(Class<T> componentType, int length) {
        return (T[]) Array.newInstance(componentType, length);
    }
}
