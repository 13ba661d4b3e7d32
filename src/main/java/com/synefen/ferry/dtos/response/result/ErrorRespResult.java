/*
 * Error response that adds an optional debug string to the status and message held by
 * AbstractRespResult.
 */
package com.synefen.ferry.dtos.response.result;

import com.synefen.ferry.common.emus.StatusCode;

/**
 * 错误返回结果
 */
public class ErrorRespResult extends AbstractRespResult {

    /**
     * 调试信息
     */
    private String debug;

    /**
     * The constructor is private, so instances come only from the two fail factories. The
     * two-argument factory leaves debug null.
     */
    private ErrorRespResult(StatusCode statusCode, String message, String debug) {
        super(statusCode, message);
        this.debug = debug;
    }

    public static ErrorRespResult fail(StatusCode statusCode, String message) {
        return new ErrorRespResult(statusCode, message, null);
    }

    public static ErrorRespResult fail(StatusCode statusCode, String message, String debug) {
        return new ErrorRespResult(statusCode, message, debug);
    }

    public String getDebug() {
        return debug;
    }
}
