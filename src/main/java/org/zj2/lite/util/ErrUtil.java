/*
 * Formats throwables into compact, length-bounded text and builds ServiceError results.
 * buildErrorStackStr walks the cause chain, and for each throwable appendError writes its toString
 * and its frames. Long class names are shortened through appendTinyClassName, and runs of frames
 * that ClassUtil.isSystemClass accepts are folded into one counter line. Frames come from
 * getErrorStackTrace, which reads Throwable's stackTrace field reflectively when it can. The
 * failure family starts from status 400 with success false, while unAuthentication and unAuthority
 * use 401 and 403.
 */
package org.zj2.lite.util;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.zj2.lite.common.data.result.Result;
import org.zj2.lite.common.data.result.ServiceError;
import org.zj2.lite.common.util.ClassUtil;
import org.zj2.lite.common.util.CollUtil;

public class ErrUtil {
    /**
     * May be null when the field cannot be looked up; getErrorStackTrace then always falls back to
     * getStackTrace.
     */
    private static final Field STACK_TRACE_FIELD = ClassUtil.getField(Throwable.class, "stackTrace");
    private static final int TINY_LENGTH = 32;

    public static String buildErrorStackStr(Throwable error) {
        return buildErrorStackStr(error, Integer.MAX_VALUE);
    }

    public static String buildErrorStackStr(Throwable error, int maxStrCapacity) {
        if (error == null) {
            return "";
        }
        // A ServiceError whose isStack is false is rendered as its toString alone, with no frames
        // or causes.
        if (error instanceof ServiceError && !((ServiceError) error).isStack()) {
            return StringUtils.abbreviate(error.toString(), maxStrCapacity);
        }
        final StringBuilder sb = new StringBuilder();
        int errorCount = 0;
        // Capacity is checked only between throwables and after whole frames, so the builder can
        // overshoot; abbreviate at the end cuts the text back to maxStrCapacity.
        while (sb.length() < maxStrCapacity && error != null) {
            appendError(sb, error, errorCount == 0, maxStrCapacity);
            error = error.getCause();
            errorCount++;
        }
        return StringUtils.abbreviate(sb.toString(), maxStrCapacity);
    }

    private static void appendError(StringBuilder sb, Throwable error, boolean isFirstError, int maxStrCapacity) {
        if (isFirstError) {
            sb.append(error.toString());
            // Reserves room once, capped at 4096 chars, so an unbounded capacity such as
            // Integer.MAX_VALUE does not allocate a huge buffer.
            sb.ensureCapacity(Math.min(maxStrCapacity, 4096));
        } else {
            sb.append("\nCause by: ").append(error.toString());
        }
        if (sb.length() >= maxStrCapacity) {
            return;
        }
        final StackTraceElement[] elements = getErrorStackTrace(error);
        int systemStackCount = 0;
        for (int i = 0, len = CollUtil.size(elements); i < len; i++) {
            final StackTraceElement e = elements[i];
            final String className = e.getClassName();
            // The first frame is always printed even when it is a system class, so the throwing
            // location stays visible; later system frames are only counted. For frames [A, sys,
            // sys, B] the output is A, then " - sys.stack[2]", then B.
            if (i != 0 && ClassUtil.isSystemClass(className)) {
                systemStackCount++;
            } else {
                if (systemStackCount > 0) {
                    sb.append("\n - sys.stack[").append(systemStackCount).append(']');
                    systemStackCount = 0;
                }
                sb.append("\n - ");
                appendTinyClassName(sb, e.getClassName()).append('#').append(e.getMethodName())
                    .append(':').append(e.getLineNumber());
                if (sb.length() >= maxStrCapacity) {
                    return;
                }
            }
        }
        // Flushes a run of system frames that reaches the end of the trace.
        if (systemStackCount > 0) {
            sb.append("\n - sys.stack[").append(systemStackCount).append(']');
        }
    }

    public static StackTraceElement[] getErrorStackTrace(Throwable error) {
        try {
            if (STACK_TRACE_FIELD != null) {
                // 未取过堆栈时字段仍是空占位数组, 交由 getStackTrace() 填充
                final StackTraceElement[] elements = (StackTraceElement[]) STACK_TRACE_FIELD.get(error);
                // Returns the internal array without the copy that getStackTrace makes, so callers
                // must not modify it.
                if (CollUtil.size(elements) > 0) {
                    return elements;
                }
            }
        } catch (Throwable ignore) {
        }
        return error.getStackTrace();
    }

    public static String getTinyClassName(String className) {
        if (className.length() <= TINY_LENGTH) {
            return className;
        }
        final int idx = className.indexOf('.');
        if (idx == -1) {
            return className;
        }
        return appendTinyClassName(new StringBuilder(64), className, idx).toString();
    }

    private static StringBuilder appendTinyClassName(StringBuilder sb, String className) {
        if (className.length() <= TINY_LENGTH) {
            sb.append(className);
        } else {
            final int idx = className.indexOf('.');
            if (idx == -1) {
                sb.append(className);
            } else {
                appendTinyClassName(sb, className, idx);
            }
        }
        return sb;
    }

    /**
     * Writes the first package initial, then for each remaining segment either its initial or,
     * once the tail fits, the rest in full. count estimates the written length at two chars per
     * shortened segment, and the tail is kept whole when count plus its length is below
     * TINY_LENGTH. For "org.zj2.lite.common.data.result.ServiceError" (44 chars) this yields
     * "o.z.l.c.d.result.ServiceError": at "data" 8 + 24 = 32 is not below 32, so it is shortened,
     * but at "result" 10 + 19 = 29 keeps the tail.
     */
    private static StringBuilder appendTinyClassName(StringBuilder sb, String className, int nextIdx) {
        sb.append(className.charAt(0)).append('.');
        int idx = nextIdx + 1;
        final int len = className.length();
        int count = 2;
        while (idx < len) {
            if (count + len - idx < TINY_LENGTH) {
                sb.append(className, idx, len);
                nextIdx = len;
            } else {
                nextIdx = className.indexOf('.', idx);
                // The last segment, the simple class name, is never shortened.
                if (nextIdx == -1) {
                    sb.append(className, idx, len);
                    nextIdx = len;
                } else {
                    sb.append(className.charAt(idx)).append('.');
                }
            }
            idx = nextIdx + 1;
            count += 2;
        }

        return sb;
    }

    public static ServiceError failure(Result result) {
        // Copies success, status and message from the result, so they replace the defaults of
        // false and 400.
        return failure().setSuccess(result.isSuccess()).setStatus(result.getStatus()).setMsg(result.getMsg());
    }

    public static ServiceError failure(String msg) {
        return failure().setMsg(msg);
    }

    public static ServiceError failure(String msgFormat, Object arg0) {
        return failure().setMsg(msgFormat, arg0);
    }

    public static ServiceError failure(String msgFormat, Object arg0, Object arg1) {
        return failure().setMsg(msgFormat, arg0, arg1);
    }

    public static ServiceError failure(String msgFormat, Object arg0, Object arg1, Object arg2) {
        return failure().setMsg(msgFormat, arg0, arg1, arg2);
    }

    public static ServiceError failure(String msgFormat, Object arg0, Object arg1, Object arg2, Object arg3) {
        return failure().setMsg(msgFormat, arg0, arg1, arg2, arg3);
    }

    public static ServiceError failure(String msgFormat, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        return failure().setMsg(msgFormat, arg0, arg1, arg2, arg3, arg4);
    }

    public static ServiceError failure(String msgFormat, Object... args) {
        return failure().setMsg(msgFormat, args);
    }

    public static ServiceError failure() {
        return ServiceError.instance().setSuccess(false).setStatus(400);
    }

    public static ServiceError unAuthentication(String msg) {
        return ServiceError.instance().setSuccess(false)
            .setStatus(401)
            .setMsg(msg);
    }

    public static ServiceError unAuthority(String msg) {
        return ServiceError.instance().setSuccess(false)
            .setStatus(403)
            .setMsg(msg);
    }

}
