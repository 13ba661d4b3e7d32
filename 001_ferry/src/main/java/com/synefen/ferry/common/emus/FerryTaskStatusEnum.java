package com.synefen.ferry.common.emus;

/**
 * 摆渡任务状态枚举
 */
public enum FerryTaskStatusEnum {
    /**
     * Codes are not consecutive, and failure is -1, so "greater code" does not always mean
     * "further along".
     */
    BEGIN_PULL(1,"开始拉取"),
    PULL_COMPLETE(2,"拉取完成"),
    PUT_SEND_COMPLETE(3,"放入发送文件夹完成"),
    FERRY_TASK_COMPLETE(9,"摆渡任务完成"),
    FERRY_FAIL(-1,"摆渡失败"),
    ;

    private int code;
    private String defaultMessage;

    public int getCode() {
        return code;
    }
    public String getDefaultMessage() {
        return defaultMessage;
    }

    FerryTaskStatusEnum(int code,String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }


}
