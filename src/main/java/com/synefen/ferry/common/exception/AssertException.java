/*
 * Raised for failed method-level checks and built only through the static exception factories,
 * since every constructor is private. The varargs factory normalises its input: a blank format
 * becomes a fixed default message, and a trailing Throwable argument is taken off to become the
 * cause while the other arguments fill the format.
 */
package com.synefen.ferry.common.exception;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 摆渡-方法级别调用异常处理
 */
public class AssertException extends AbstractRuntimeException{
    private AssertException(String detailMessage) {
        super(detailMessage);
    }

    private AssertException(Throwable e) {
        super(e);
    }

    private AssertException(String detailMessage, Throwable e) {
        super(detailMessage, e);
    }

    private AssertException(String detailMessageFormat, Object... args) {
        super(detailMessageFormat, args);
    }

    private AssertException(Throwable e, String detailMessageFormat, Object... args) {
        super(e, detailMessageFormat, args);
    }

    /**
     * 错误返回...
     */
    public static AssertException exception(Throwable e) {
        return new AssertException(e);
    }

    public static AssertException exception(String detailMessage, Throwable e) {
        return new AssertException(detailMessage, e);
    }

    public static AssertException exception(String detailMessageFormat, Object... args) {
        if (StringUtils.isBlank(detailMessageFormat)) {
            // This resolves to the single-String overload, not back into this varargs one.
            return exception("未知异常");
        } else if (ArrayUtils.isEmpty(args)) {
            return exception(detailMessageFormat);
        } else {
            // Example: exception("file %s missing", "a.txt", ioe) gives the message "file a.txt
            // missing" with ioe as the cause. A call with only (fmt, ioe) picks the two-argument
            // overload at compile time instead.
            final Object lastArg = args[args.length - 1];
            if (isSubClass(lastArg, Throwable.class)) {
                return new AssertException((Throwable) lastArg,
                        detailMessageFormat,
                        ArrayUtils.subarray(args, 0, args.length - 1));
            } else {
                return new AssertException(detailMessageFormat, args);
            }
        }
    }

    public static AssertException exception(String detailMessage) {
        return new AssertException(detailMessage);
    }
}
