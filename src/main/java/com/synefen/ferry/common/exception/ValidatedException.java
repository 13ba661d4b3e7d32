package com.synefen.ferry.common.exception;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 字段校验异常
 *
 * @see AbstractRuntimeException
 */
public class ValidatedException extends AbstractRuntimeException {

    /**
     * 构造器。
     *
     * @param detailMessage 错误消息 {@link String}
     */
    private ValidatedException(String detailMessage) {
        // Constructors are private, so every instance is created through one of the exception
        // factories below.
        super(detailMessage);
    }

    /**
     * 构造器
     *
     * @param e 异常实例
     */
    private ValidatedException(Throwable e) {
        super(e);
    }

    /**
     * 构造器。
     *
     * @param detailMessage 错误消息{@link String}
     * @param e 异常实例
     */
    private ValidatedException(String detailMessage, Throwable e) {
        super(detailMessage, e);
    }


    /**
     * 构造器。
     *
     * @param detailMessageFormat 消息格式{@link String}
     * @param args 格式参数
     */
    private ValidatedException(String detailMessageFormat, Object... args) {
        super(detailMessageFormat, args);
    }


    /**
     * 构造器
     *
     * @param e 异常{@link Throwable}
     * @param detailMessageFormat 消息格式{@link String}
     * @param args 格式参数
     */
    private ValidatedException(Throwable e, String detailMessageFormat, Object... args) {
        super(e, detailMessageFormat, args);
    }


    /**
     * 创建{@link ValidatedException}实例
     *
     * @param e 异常{@link Throwable}
     * @return {@link ValidatedException}
     */
    public static ValidatedException exception(Throwable e) {
        return new ValidatedException(e);
    }


    /**
     * 新建{@link ValidatedException}实例
     *
     * @param detailMessage 错误消息{@link String}
     * @param e {@link Throwable}
     * @return {@link ValidatedException}
     */
    public static ValidatedException exception(String detailMessage, Throwable e) {
        // With a message and a single Throwable, Java binds this overload rather than the varargs
        // factory.
        return new ValidatedException(detailMessage, e);
    }


    /**
     * 新建{@link ValidatedException}实例。
     *
     * @param detailMessageFormat 消息格式{@link String}
     * @param args 格式参数
     * @return {@link ValidatedException}
     */
    public static ValidatedException exception(String detailMessageFormat, Object... args) {
        // A blank format is replaced by a fixed message. The single-String factory is called here,
        // so there is no recursion.
        if (StringUtils.isBlank(detailMessageFormat)) return exception("未知异常");

        // With null or no arguments, the text becomes the message without formatting.
        if (ArrayUtils.isEmpty(args)) return exception(detailMessageFormat);

        //如果最后一个参数是异常，就使用带有异常参数的构造器
        Object lastArg = args[args.length - 1];

        // Only the last argument is checked. If it is a Throwable it becomes the cause and is cut
        // from the format arguments, so (fmt, field, e) gives cause e with arguments [field].
        if (isSubClass(lastArg, Throwable.class)) {
            return new ValidatedException((Throwable) lastArg, detailMessageFormat, ArrayUtils.subarray(args, 0, args.length - 1));
        }
        return new ValidatedException(detailMessageFormat, args);
    }


    /**
     * 新建{@link ValidatedException}实例
     *
     * @param detailMessage 错误消息{@link String}
     * @return {@link ValidatedException}
     */
    public static ValidatedException exception(String detailMessage) {
        return new ValidatedException(detailMessage);
    }
}
