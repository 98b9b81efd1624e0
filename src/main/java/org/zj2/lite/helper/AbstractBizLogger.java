/*
 * Base for business loggers that print each message through an SLF4J logger and can also hand it
 * to a log repository through the subclass's addRepo. Per-level flags pick whether plain calls
 * reach the repository, and at start only ERROR does. Explicit repo arguments override those
 * flags. The async flag is passed to addRepo unchanged. Subclasses supply buildMsg, which shapes
 * only the printed text. The repository gets the raw message plus the trace id read at call time.
 */
package org.zj2.lite.helper;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.slf4j.Logger;
import org.zj2.lite.common.util.StrUtil;

public abstract class AbstractBizLogger<T extends BizLogger> implements BizLogger {
    /**
     * logger(null) swaps null back to this shared default instead of storing it.
     */
    protected Logger log = DefLogger.DEFAULT_LOGGER;
    protected boolean repoInfo = false;
    protected boolean repoWarn = false;
    protected boolean repoError = true;
    protected boolean async = true;

    protected AbstractBizLogger() {
    }

    /**
     * 默认 INFO 级别不写入日志仓库
     */
    public T repoInfo(boolean repo) {
        this.repoInfo = repo;
        // The cast is unchecked, so a subclass should pass its own type as T to keep fluent chains
        // typed.
        return (T) this;
    }

    /**
     * 默认 WARN 级别不写入日志仓库
     */
    public T repoWarn(boolean repo) {
        this.repoWarn = repo;
        return (T) this;
    }

    /**
     * 默认 ERROR 级别写入日志仓库
     */
    public T repoError(boolean repo) {
        this.repoError = repo;
        return (T) this;
    }

    /**
     * 异步写入日志仓库，默认为 true
     */
    public T async(boolean async) {
        this.async = async;
        return (T) this;
    }

    public T logger(Logger logger) {
        this.log = logger == null ? DefLogger.DEFAULT_LOGGER : logger;
        return (T) this;
    }

    @Override
    public void debug(String message) {
        // Debug output skips buildMsg and never reaches the repository.
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
    }

    @Override
    public void debug(String message, Object... args) {
        if (log.isDebugEnabled()) {
            // Checking first avoids formatting when debug is off; the inner call checks again.
            debug(StrUtil.format(message, args));
        }
    }

    @Override
    public void info(String message) {
        // The level default applies here, so INFO stays out of the repository unless
        // repoInfo(true) was set.
        info(repoInfo, message);
    }

    @Override
    public void info(boolean repo, String message) {
        String msg = buildMsg(message);
        log.info(msg);
        if (repo) {
            // The raw message is stored, not the built one, and the trace id is read on the
            // calling thread, so an async writer still gets the caller's trace.
            addRepo(async, TraceContext.traceId(), "INFO", message, null);
        }
    }

    @Override
    public void warn(String message) {
        warn(repoWarn, message);
    }

    @Override
    public void warn(boolean repo, String message) {
        String msg = buildMsg(message);
        log.warn(msg);
        if (repo) {
            addRepo(async, TraceContext.traceId(), "WARN", message, null);
        }
    }

    @Override
    public void error(String message) {
        error(repoError, message);
    }

    @Override
    public void error(boolean repo, String message) {
        String msg = buildMsg(message);
        log.error(msg);
        if (repo) {
            addRepo(async, TraceContext.traceId(), "ERROR", message, null);
        }
    }

    @Override
    public void error(Throwable e, String message) {
        error(repoError, e, message);
    }

    @Override
    public void error(boolean repo, Throwable e, String message) {
        String msg = buildMsg(message);
        // The throwable goes to both the logger and the repository entry.
        log.error(msg, e);
        if (repo) {
            addRepo(async, TraceContext.traceId(), "ERROR", message, e);
        }
    }

    /**
     * Must return the text to print; it is called for info, warn and error, even when nothing goes
     * to the repository.
     */
    protected abstract String buildMsg(String message);

    /**
     * Receives the level as "INFO", "WARN" or "ERROR". The Throwable is null unless an error call
     * carried one.
     */
    protected abstract void addRepo(boolean async, String traceId, String level, String msg, Throwable e);
}
