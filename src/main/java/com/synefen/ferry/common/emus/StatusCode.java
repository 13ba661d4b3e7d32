/*
 * Error codes paired with a default message. succeed is 200, the internal unknown and
 * notImplemented cases are negative, and the rest fall in the 600, 700 and 999 ranges.
 */
package com.synefen.ferry.common.emus;

/**
 * (系统)公共错误码枚举
 */
public enum StatusCode {
    succeed(200, "操作成功"),

    unknown(-1,"未知错误"),

    notImplemented(-2,"未实现的功能"),

    notfound(601,"访问资源不存在"),

    methodNotAllowed(602,"错误的请求方式"),

    parameterError(603,"参数校验异常"),

    assertError(605,"业务处理所需资源校验异常"),

    remoteError(999, "调研第三方接口异常"),

    unauthorized(700, "没有操作权限"),

    serviceError(701, "系统处理业务逻辑异常"),

    tokenError(702, "错误的用户令牌"),

    signatureError(703, "数据签名错误"),

    loginError(704, "登录失败"),

    /**
     * The lone semicolon ends the constant list, so new codes go above it.
     */
    ;

    public int getCode() {
        return code;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    private int code;
    private String defaultMessage;

    StatusCode(int code, String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }
}
