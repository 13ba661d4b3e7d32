package com.synefen.ferry.common.exception;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 远程调用异常
 *
 * @see AbstractRuntimeException
 */
public class RemoteException extends AbstractRuntimeException {

    /**
     * 构造器。
     *
     * @param detailMessage 错误消息 {@link String}
     */
    private RemoteException(String detailMessage) {
        // Constructors are private, so instances come only from the static exception factories.
        super(detailMessage);
    }

    /**
     * 构造器
     *
     * @param e 异常实例
     */
    private RemoteException(Throwable e) {
        super(e);
    }

    /**
     * 构造器。
     *
     * @param detailMessage 错误消息{@link String}
     * @param e 异常实例
     */
    private RemoteException(String detailMessage, Throwable e) {
        super(detailMessage, e);
    }


    /**
     * 构造器。
     *
     * @param detailMessageFormat 消息格式{@link String}
     * @param args 格式参数
     */
    private RemoteException(String detailMessageFormat, Object... args) {
        super(detailMessageFormat, args);
    }


    /**
     * 构造器
     *
     * @param e 异常{@link Throwable}
     * @param detailMessageFormat 消息格式{@link String}
     * @param args 格式参数
     */
    private RemoteException(Throwable e, String detailMessageFormat, Object... args) {
        super(e, detailMessageFormat, args);
    }


    /**
     * 创建{@link RemoteException}实例
     *
     * @param e 异常{@link Throwable}
     * @return {@link RemoteException}
     */
    public static RemoteException exception(Throwable e) {
        return new RemoteException(e);
    }


    /**
     * 新建{@link RemoteException}实例
     *
     * @param detailMessage 错误消息{@link String}
     * @param e {@link Throwable}
     * @return {@link RemoteException}
     */
    public static RemoteException exception(String detailMessage, Throwable e) {
        // A call with a message and exactly one Throwable binds to this overload rather than the
        // varargs one, because Java prefers non-varargs overloads.
        return new RemoteException(detailMessage, e);
    }


    /**
     * 新建{@link RemoteException}实例。
     *
     * @param detailMessageFormat 消息格式{@link String}
     * @param args 格式参数
     * @return {@link RemoteException}
     */
    public static RemoteException exception(String detailMessageFormat, Object... args) {
        // A blank format falls back to a fixed message. The single-String overload is chosen here,
        // so this does not recurse.
        if (StringUtils.isBlank(detailMessageFormat)) return exception("未知异常");

        // With no arguments, the text is used as the message as is, without formatting.
        if (ArrayUtils.isEmpty(args)) return exception(detailMessageFormat);

        //如果最后一个参数是异常，就使用带有异常参数的构造器
        Object lastArg = args[args.length - 1];

        // A trailing Throwable becomes the cause and is dropped from the format arguments. For
        // example, (fmt, id, e) becomes cause e with arguments [id].
        if (isSubClass(lastArg, Throwable.class)) {
            return new RemoteException((Throwable) lastArg, detailMessageFormat, ArrayUtils.subarray(args, 0, args.length - 1));
        }
        return new RemoteException(detailMessageFormat, args);
    }


    /**
     * 新建{@link RemoteException}实例
     *
     * @param detailMessage 错误消息{@link String}
     * @return {@link RemoteException}
     */
    public static RemoteException exception(String detailMessage) {
        return new RemoteException(detailMessage);
    }
}
