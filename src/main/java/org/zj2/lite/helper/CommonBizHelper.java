package org.zj2.lite.helper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.zj2.lite.helper.chain.ChainBizHandler;
import org.zj2.lite.helper.handler.BizContextBuilder;
import org.zj2.lite.helper.handler.BizHandler;
import org.zj2.lite.spring.InstanceHolder;

/**
 * @see BizHandler
 */
public abstract class CommonBizHelper<T> extends InstanceHolder<BizHandler<T>> implements BizHandler<T> {
    protected CommonBizHelper() {
        super(null);
    }


    @Override
    protected Object getImpl() {
        // Reads the annotations from the target class rather than a Spring AOP proxy class, which
        // would not carry them.
        return BizHandlerFactory.createHandler(AopUtils.getTargetClass(this));
    }

    @Override
    public boolean handle(T context) {
        return this.get().handle(context);
    }

    /**
     * 根据类上的 {@link BizReferences} / {@link BizReference} 注解构建链式处理器。
     * 多个 {@link BizReference} 时, 每个引用各自构建一条子链, 再组合为一条总链。
     */
    public static class BizHandlerFactory {
        public static BizHandler createHandler(Class<?> type) {
            // Java stores two or more repeated BizReference annotations inside a BizReferences
            // container, so the container is checked first. A class with neither gets
            // EMPTY_HANDLER.
            BizReferences chains = type.getAnnotation(BizReferences.class);
            if (chains != null) {
                return createHandler(type, chains);
            } else {
                BizReference chain = type.getAnnotation(BizReference.class);
                if (chain != null) {
                    return createHandler(type, chain);
                }
            }
            return BizHandler.EMPTY_HANDLER;
        }

        private static BizHandler createHandler(Class<?> type, BizReferences chains) {
            BizReference[] references = chains.value();
            if (references.length == 0) {
                return BizHandler.EMPTY_HANDLER;
            }
            // A single reference keeps its own name and is empty when it lists no handler classes.
            if (references.length == 1) {
                return createHandler(type, references[0]);
            }
            // With several references, every sub-chain takes the container's name, or the class
            // simple name. Each reference's own name is not used.
            String handlerName = StringUtils.isNotEmpty(chains.name()) ? chains.name() : type.getSimpleName();
            Logger logger = LoggerFactory.getLogger(type);
            ChainBizHandler.Builder<?> builder = ChainBizHandler.builder();
            builder.handlerName(handlerName);
            builder.logger(logger);
            for (BizReference ref : references) {
                if (chains.value().length > 0) {
                    builder.addHandler(createHandler(handlerName, logger, ref));
                }
            }
            return builder.build();
        }

        private static BizHandler createHandler(Class<?> type, BizReference chain) {
            if (chain.value().length == 0) {
                return BizHandler.EMPTY_HANDLER;
            }
            String handlerName = StringUtils.isNotEmpty(chain.name()) ? chain.name() : type.getSimpleName();
            return createHandler(handlerName, LoggerFactory.getLogger(type), chain);
        }

        private static BizHandler createHandler(String name, Logger logger, BizReference chain) {
            ChainBizHandler.Builder builder = ChainBizHandler.builder();
            builder.handlerName(name);
            builder.logger(logger);
            // NoneContextBuilder marks "no builder". A real builder is added ahead of the
            // referenced handler classes.
            if (chain.contextBuilder() != BizContextBuilder.NoneContextBuilder.class) {
                builder.addHandler(chain.contextBuilder());
            }
            for (Class<?> type : chain.value()) {
                builder.addHandler(type);
            }
            return builder.build();
        }

    }
}
