package com.synefen.ferry.common.exception;

/**
 * 用户令牌异常
 *
 * @see AbstractRuntimeException
 */
public class TokenException extends AbstractRuntimeException {

    /**
     * 构造器。
     *
     * @param detailMessage 错误消息 {@link String}
     */
    private TokenException(String detailMessage) {
        super(detailMessage);
    }


    /**
     * 新建{@link TokenException}实例。
     *
     * @return {@link TokenException}
     */
    @SuppressWarnings("unused")
    public static TokenException exception() {
        // This is the only way to create one. The message is always the fixed token-error text.
        return new TokenException("错误的用户令牌");
    }
}
