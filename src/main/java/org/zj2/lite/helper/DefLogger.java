package org.zj2.lite.helper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj2.lite.common.util.StrUtil;

/**
 * Plain BizLogger that writes straight to SLF4J, prefixing messages with an optional tag, and
 * ignores every repo flag. All constructors and logger setters funnel into logger(Logger), which
 * replaces null with the shared default. DEFAULT_INSTANCE is a single mutable object, so calling
 * tag or logger on it changes it for every holder.
 */
public class DefLogger implements BizLogger {
    /**
     * 内部默认的分组日志实例
     */
    final static Logger DEFAULT_LOGGER = LoggerFactory.getLogger(BizLogger.class);
    /**
     * 默认使用的 BizLogger 实例
     */
    public final static DefLogger DEFAULT_INSTANCE = new DefLogger();

    /**
     * Null or empty means no prefix.
     */
    protected String tag;
    protected Logger log;

    public DefLogger(Class<?> loggerClass) {
        logger(loggerClass);
    }

    public DefLogger(String loggerName) {
        logger(loggerName);
    }

    public DefLogger(Logger log) {
        logger(log);
    }

    /**
     * DEFAULT_LOGGER is declared before DEFAULT_INSTANCE, so it is set when this runs. Reordering
     * them would store null here.
     */
    protected DefLogger() {
        logger(DEFAULT_LOGGER);
    }

    public DefLogger logger(Class<?> loggerClass) {
        return logger(LoggerFactory.getLogger(loggerClass));
    }

    public DefLogger logger(String loggerName) {
        return logger(LoggerFactory.getLogger(loggerName));
    }

    public DefLogger logger(Logger log) {
        // Null falls back to DEFAULT_LOGGER, so later level checks never meet a null logger.
        this.log = log == null ? DEFAULT_LOGGER : log;
        return this;
    }

    public DefLogger tag(String tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public void debug(String message) {
        if (log.isDebugEnabled()) {
            log.debug(buildMessage(tag, message));
        }
    }

    @Override
    public void debug(String message, Object... args) {
        // Formatting and tagging run only when debug is enabled.
        if (log.isDebugEnabled()) {
            String msg = buildMessage(tag, StrUtil.format(message, args));
            log.debug(msg);
        }
    }

    @Override
    public void info(String message) {
        String msg = buildMessage(tag, message);
        log.info(msg);
    }

    @Override
    public void info(boolean repo, String message) {
        // The repo flag has no effect here. The repo-taking overloads below behave the same.
        this.info(message);
    }

    @Override
    public void warn(String message) {
        String msg = buildMessage(tag, message);
        log.warn(msg);
    }

    @Override
    public void warn(boolean repo, String message) {
        this.warn(message);
    }

    @Override
    public void error(String message) {
        String msg = buildMessage(tag, message);
        log.error(msg);
    }

    @Override
    public void error(boolean repo, String message) {
        this.error(message);
    }

    @Override
    public void error(Throwable e, String message) {
        String msg = buildMessage(tag, message);
        log.error(msg, e);
    }

    @Override
    public void error(boolean repo, Throwable e, String message) {
        this.error(e, message);
    }

    /**
     * With tag "order" and message "paid", the result is "order-paid". An empty tag returns the
     * message unchanged.
     */
    protected String buildMessage(String tag, String message) {
        if (StringUtils.isEmpty(tag)) {
            return message;
        }
        return StrUtil.concat(tag, '-', message);
    }
}
