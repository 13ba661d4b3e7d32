package com.synefen.ferry.common.emus;

public enum FerryReceiveTaskStatusEnum {
    /**
     * Codes jump from 1 to 9, so persist and compare getCode, not ordinal.
     */
    RECEIVE_REQUEST(1,"接收请求"),
    PUSH_DATA(9,"执行推送操作"),
    FERRY_COMPLETE(10,"摆渡完成"),
    CALLBACK_COMPLETE(11,"回调完成"),
    ;

    public int getCode() {
        return code;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    private int code;
    private String defaultMessage;

    FerryReceiveTaskStatusEnum(int code, String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }
}
