/*
 * Base for runtime exceptions that keep their own text in detailMessage, which getMessage returns
 * instead of the superclass message. Constructors take a plain message, a cause whose message is
 * reused, or a printf-style format with arguments, optionally with a cause.
 */
package com.synefen.ferry.common.exception;

import org.apache.commons.lang3.StringUtils;

/**
 * 抽象的RuntimeException定义
 */
public abstract class AbstractRuntimeException extends RuntimeException {
    private String detailMessage;

    /**
     * 异常msessage定义
     */
    public AbstractRuntimeException(String detailMessage) {
        // The message is not passed to super, so only this field carries the text.
        this.detailMessage = detailMessage;
    }

    /**
     * 包装异常，沿用其message
     */
    public AbstractRuntimeException(Throwable e) {
        super(e);
        // With a null cause, detailMessage stays null and getMessage returns null.
        if(e!=null){
            this.detailMessage = e.getMessage();
        }
    }

    public AbstractRuntimeException(String detailMessage, Throwable e) {
        super(e);
        this.detailMessage = detailMessage;
    }

    public AbstractRuntimeException(String detailMessageFormat, Object... args) {
        this.detailMessage = formatMessage(detailMessageFormat, args);
    }

    public AbstractRuntimeException(Throwable e, String detailMessageFormat, Object... args) {
        super(e);
        this.detailMessage = formatMessage(detailMessageFormat, args);
    }

    /**
     * True when cause is an instance of type or of a subtype; null on either side gives false.
     */
    protected static boolean isSubClass(Object cause, Class<?> type) {
        if ( cause==null || type==null ) {
            return false;
        }
        return type.isAssignableFrom(cause.getClass());
    }

    private String formatMessage(String detailMessageFormat, Object... args) {
        try {
            if (StringUtils.isBlank(detailMessageFormat)) {
                return "";
            } else if (args==null || args.length==0) {
                return detailMessageFormat;
            } else {
                // For example, "task %s" with ["7"] gives "task 7".
                return String.format(detailMessageFormat, args);
            }
        } catch (Exception e) {
            // A mismatched format, such as "%d" with a String, throws; the raw format text is kept
            // instead.
            return StringUtils.isNotBlank(detailMessageFormat) ? detailMessageFormat : "";
        }
    }

    @Override
    public String getMessage() {
        return detailMessage;
    }
}
