/*
 * Keeps the Spring ApplicationContext in a static field once Spring passes it in. Its lookups
 * return null or an empty map, rather than failing, before that happens or when beans are missing.
 */
package org.zj2.lite.spring;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有 Spring 容器, 需注册为 Bean
 */
public class SpringUtil implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // The field is static and overwritten on each call, so with several contexts the last one
        // set wins.
        context = applicationContext;
    }

    /**
     * 按类型获取 Bean, 没有容器或 Bean 时返回 null
     */
    public static <T> T getBean(Class<T> type) {
        try {
            return context == null ? null : context.getBean(type);
        } catch (NoSuchBeanDefinitionException e) {
            // NoUniqueBeanDefinitionException extends this type, so several matching beans also
            // give null.
            return null;
        }
    }

    /**
     * 按名称获取 Bean, 没有容器或 Bean 时返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        try {
            return context == null ? null : (T) context.getBean(name);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return context == null ? Collections.emptyMap() : context.getBeansOfType(type);
    }
}
