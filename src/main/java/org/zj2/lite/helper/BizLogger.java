/*
 * Logging facade with debug, info, warn and error, where each non-debug level can take a repo flag
 * and error can take a Throwable. Each varargs default formats with StrUtil.format and then
 * delegates to the matching plain-String form. Implementations therefore need only the abstract
 * methods.
 */
package org.zj2.lite.helper;

import org.zj2.lite.common.util.StrUtil;

/**
 * 业务日志门面
 */
public interface BizLogger {
    void debug(String message);

    /**
     * Debug's varargs form is left abstract, so implementations can skip formatting when debug is
     * disabled.
     */
    void debug(String message, Object... args);

    void info(String message);

    default void info(String message, Object... args) {
        info(StrUtil.format(message, args));
    }

    /**
     * The repo argument overrides whatever per-level default an implementation keeps.
     */
    void info(boolean repo, String message);

    default void info(boolean repo, String message, Object... args) {
        info(repo, StrUtil.format(message, args));
    }

    void warn(String message);

    default void warn(String message, Object... args) {
        warn(StrUtil.format(message, args));
    }

    void warn(boolean repo, String message);

    default void warn(boolean repo, String message, Object... args) {
        warn(repo, StrUtil.format(message, args));
    }

    void error(String message);

    default void error(String message, Object... args) {
        error(StrUtil.format(message, args));
    }

    void error(boolean repo, String message);

    default void error(boolean repo, String message, Object... args) {
        error(repo, StrUtil.format(message, args));
    }

    void error(Throwable e, String message);

    default void error(Throwable e, String message, Object... args) {
        error(e, StrUtil.format(message, args));
    }

    void error(boolean repo, Throwable e, String message);

    default void error(boolean repo, Throwable e, String message, Object... args) {
        error(repo, e, StrUtil.format(message, args));
    }
}
