/*
 * Resolves a Spring bean lazily through InstanceHolder, by bean name when one was given and
 * otherwise by type. Each constructor sets exactly one of beanName and beanType. If the lookup
 * fails or yields null, the optional supplier is tried, and for an array type an empty array is
 * the last resort. InstanceHolder.get caches whatever getImpl returns, including null, so a bean
 * missing at first access stays missing unless setInstance replaces it.
 */
package org.zj2.lite.spring;

import java.lang.reflect.Array;
import java.util.function.Supplier;

public class SpringBean<T> extends InstanceHolder<T> {
    private final String beanName;
    private final Class<?> beanType;

    public static <T> SpringBean<T> of(Class<T> type) {
        return new SpringBean<>(type, null);
    }

    public static <T> SpringBean<T> of(Class<T> type, Supplier<T> supplier) {
        return new SpringBean<>(type, supplier);
    }

    public static <T> SpringBean<T> of(String beanName) {
        return new SpringBean<>(beanName, null);
    }

    public static <T> SpringBean<T> of(String beanName, Supplier<T> supplier) {
        return new SpringBean<>(beanName, supplier);
    }

    protected SpringBean(String beanName, Supplier<T> supplier) {
        super(supplier);
        this.beanName = beanName;
        this.beanType = null;
    }

    protected SpringBean(Class<T> beanType, Supplier<T> supplier) {
        super(supplier);
        this.beanName = null;
        this.beanType = beanType;
    }

    @Override
    protected Object getImpl() {
        Object result = null;
        try {
            if (beanName != null) {
                result = SpringUtil.getBean(beanName);
            } else if (beanType != null) {
                result = SpringUtil.getBean(beanType);
            }
        } catch (Throwable ignored) {}
        try {
            if (result == null && supplier != null) {
                result = supplier.get();
            }
        } catch (Throwable ignored) {}
        if (result == null && beanType != null && beanType.isArray()) {
            result = Array.newInstance(beanType.getComponentType(), 0);
        }
        return result;
    }
}
