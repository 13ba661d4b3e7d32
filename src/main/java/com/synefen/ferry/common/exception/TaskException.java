package com.synefen.ferry.common.exception;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 任务异常
 *
 * @see AbstractRuntimeException
 */
public class TaskException extends AbstractRuntimeException {

    /**
     * 构造器。
     *
     * @param detailMessage 错误消息 {@link String}
     */
    private TaskException(String detailMessage) {
        // Constructors are private, so callers must go through the exception factories.
        super(detailMessage);
    }

    /**
     * 构造器
     *
     * @param e 异常实例
     */
    private TaskException(Throwable e) {
        super(e);
    }

    /**
     * 构造器。
     *
     * @param detailMessage 错误消息{@link String}
     * @param e 异常实例
     */
    private TaskException(String detailMessage, Throwable e) {
        super(detailMessage, e);
    }


    /**
     * 构造器。
     *
     * @param detailMessageFormat 消息格式{@link String}
     * @param args 格式参数
     */
    private TaskException(String detailMessageFormat, Object... args) {
        super(detailMessageFormat, args);
    }


    /**
     * 构造器
     *
     * @param e 异常{@link Throwable}
     * @param detailMessageFormat 消息格式{@link String}
     * @param args 格式参数
     */
    private TaskException(Throwable e, String detailMessageFormat, Object... args) {
        super(e, detailMessageFormat, args);
    }


    /**
     * 创建{@link TaskException}实例
     *
     * @param e 异常{@link Throwable}
     * @return {@link TaskException}
     */
    public static TaskException exception(Throwable e) {
        return new TaskException(e);
    }


    /**
     * 新建{@link TaskException}实例
     *
     * @param detailMessage 错误消息{@link String}
     * @param e {@link Throwable}
     * @return {@link TaskException}
     */
    public static TaskException exception(String detailMessage, Throwable e) {
        // (String, Throwable) calls bind here, not to the varargs factory, since Java picks
        // non-varargs overloads first.
        return new TaskException(detailMessage, e);
    }


    /**
     * 新建{@link TaskException}实例。
     *
     * @param detailMessageFormat 消息格式{@link String}
     * @param args 格式参数
     * @return {@link TaskException}
     */
    public static TaskException exception(String detailMessageFormat, Object... args) {
        // A blank format yields a fixed message. This call resolves to the single-String factory,
        // not back to this method.
        if (StringUtils.isBlank(detailMessageFormat)) return exception("未知异常");

        // Null or empty arguments mean the text is used unformatted.
        if (ArrayUtils.isEmpty(args)) return exception(detailMessageFormat);

        //如果最后一个参数是异常，就使用带有异常参数的构造器
        Object lastArg = args[args.length - 1];

        // A trailing Throwable is used as the cause and removed from the format arguments. For
        // example, (fmt, name, e) gives cause e and arguments [name].
        if (isSubClass(lastArg, Throwable.class)) {
            return new TaskException((Throwable) lastArg, detailMessageFormat, ArrayUtils.subarray(args, 0, args.length - 1));
        }
        return new TaskException(detailMessageFormat, args);
    }


    /**
     * 新建{@link TaskException}实例
     *
     * @param detailMessage 错误消息{@link String}
     * @return {@link TaskException}
     */
    public static TaskException exception(String detailMessage) {
        return new TaskException(detailMessage);
    }
}
