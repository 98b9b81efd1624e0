/*
 * Reflection helpers: a lenient field lookup and a package-prefix test for JDK classes.
 */
package org.zj2.lite.common.util;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * 类工具
 */
public class ClassUtil {
    private static final String[] SYSTEM_PACKAGES = {"java.", "javax.", "jdk.", "sun.", "com.sun."};

    /**
     * 获取类或父类中可访问的字段, 找不到或不可访问时返回 null
     */
    public static Field getField(Class<?> type, String name) {
        try {
            // Any runtime failure, such as a null type, yields null instead of an exception.
            return FieldUtils.getField(type, name, true);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isSystemClass(String className) {
        // Every prefix ends with a dot, so javax.swing.JButton matches while javafx.scene.Node
        // does not.
        return StringUtils.startsWithAny(className, SYSTEM_PACKAGES);
    }
}
