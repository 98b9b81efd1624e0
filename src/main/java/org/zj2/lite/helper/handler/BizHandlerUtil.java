/*
 * Keeps a process-wide registry of BizFuncExecutor instances and builds handler chains from
 * BizFunc objects or types. The registry is seeded when the class loads, from the static fields of
 * BizFuncExecutors. scanExecutors feeds registerExecutor, which appends to the shared queue, and
 * getExecutor returns the first registered executor whose supports accepts a handler, so
 * registration order decides between candidates. Handlers are resolved from Spring, with direct
 * instantiation as a fallback. The chain overloads return BizHandler.EMPTY_HANDLER for empty input
 * and otherwise delegate to ChainBizHandler.
 */
package org.zj2.lite.helper.handler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.zj2.lite.common.util.BeanUtil;
import org.zj2.lite.helper.chain.ChainBizHandler;
import org.zj2.lite.spring.SpringUtil;

/**
 * 业务函数构建实用类
 *
 */
@SuppressWarnings("ALL")
public class BizHandlerUtil {

    /**
     * A concurrent queue, so registration and lookup may run on different threads; iteration
     * follows insertion order.
     */
    private static final ConcurrentLinkedQueue<BizFuncExecutor> EXECUTORS = new ConcurrentLinkedQueue<>();

    static {
        scanExecutors(BizFuncExecutors.class);
    }

    /**
     * 扫描业务执行器并加载
     *
     * @param type 扫描的类
     */
    public static void scanExecutors(Class<?> type) {
        for (Field field : FieldUtils.getAllFields(type)) {
            // Only static fields whose declared type is a BizFuncExecutor are read, since no
            // object is available to read instance fields from.
            if (Modifier.isStatic(field.getModifiers()) && BizFuncExecutor.class.isAssignableFrom(field.getType())) {
                try {
                    // Reads with forced access so private fields count too. Any failure is
                    // swallowed and that field is skipped, and a null value is dropped by
                    // registerExecutor.
                    BizFuncExecutor executor = (BizFuncExecutor) FieldUtils.readStaticField(field, true);
                    registerExecutor(executor);
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * 注册业务执行器
     *
     * @param executor 业务执行器
     */
    public static void registerExecutor(BizFuncExecutor executor) {
        if (executor != null) {
            // Nothing checks for duplicates, so scanning the same class twice registers its
            // executors twice.
            EXECUTORS.add(executor);
        }
    }

    /**
     * 获取支持该处理的业务执行器
     *
     * @param handler 业务函数
     * @return 业务执行器
     */
    public static BizFuncExecutor getExecutor(BizFunc handler) {
        for (BizFuncExecutor executor : EXECUTORS) {
            if (executor != null && executor.supports(handler)) {
                // The first match wins, so an executor registered earlier takes priority over a
                // later one that also supports the handler.
                return executor;
            }
        }
        // A null result means no registered executor supports this handler, and callers must
        // handle it.
        return null;
    }

    /**
     * 获取处理器
     *
     * @param type 类型
     * @return 处理器
     */
    public static <T extends BizFunc> T getHandler(Class<T> type) {
        T func = SpringUtil.getBean(type);
        // When Spring has no such bean, the type is instantiated directly, so the result is then
        // not container-managed.
        return func != null ? func : (T) BeanUtil.newInstance(type);
    }

    /**
     * 获取处理器集合
     *
     * @param type 类型
     * @return 处理器集合
     */
    public static <T extends BizFunc> Map<String, T> getHandlers(Class<T> type) {
        try {
            return SpringUtil.getBeansOfType(type);
        } catch (Exception e) {
            // Any Exception from the lookup yields an empty immutable map instead of propagating.
            return Collections.emptyMap();
        }
    }

    /**
     * 构建业务处理
     *
     * @param handler 业务处理定义(支持:{@link BizValidator},{@link BizVoidHandler},{@link BizRespHandler}等)
     * @param <T>     返回类型
     * @return 业务处理
     */
    public static <T> BizHandler<T> chain(BizFunc handler) {
        return ChainBizHandler.of(handler);
    }

    /**
     * 构建业务处理
     *
     * @param handlers 业务处理定义(支持:{@link BizValidator},{@link BizVoidHandler},{@link BizRespHandler}等)
     * @param <T>      返回类型
     * @return 业务处理
     */
    public static <T> BizHandler<T> chain(BizFunc... handlers) {
        // A null array and a zero-length array both count as empty here.
        if (ArrayUtils.isEmpty(handlers)) {
            return BizHandler.EMPTY_HANDLER;
        }
        return ChainBizHandler.of(handlers);
    }

    /**
     * 构建业务处理
     *
     * @param handlerType 业务处理类型
     * @param <T>         返回类型
     * @return 业务处理
     */
    public static <T> BizHandler<T> chain(Class<?> handlerType) {
        if (handlerType == null) {
            // A null type yields the shared empty handler rather than an empty chain from the
            // builder.
            return BizHandler.EMPTY_HANDLER;
        }
        ChainBizHandler.Builder<T> builder = ChainBizHandler.builder();
        builder.addHandler(handlerType);
        return builder.build();
    }

    /**
     * 构建业务处理
     *
     * @param handlerTypes 业务处理类型
     * @param <T>          返回类型
     * @return 业务处理
     */
    public static <T> BizHandler<T> chain(Class<?>... handlerTypes) {
        if (ArrayUtils.isEmpty(handlerTypes)) {
            return BizHandler.EMPTY_HANDLER;
        }
        ChainBizHandler.Builder<T> builder = ChainBizHandler.builder();
        // Every type goes through the same builder, so all of them end up in one chain.
        for (Class<?> handlerType : handlerTypes) {
            builder.addHandler(handlerType);
        }
        return builder.build();
    }

    /**
     * 构建执行链
     *
     * @param <T> 返回类型
     * @return 构建器
     */
    public static <T> ChainBizHandler.Builder<T> chainBuilder() {
        return ChainBizHandler.builder();
    }

}
