/*
 * Send-side task stages, each with an int code and a default Chinese message, running from pulling
 * through creating the task file and ferrying the task and detail files to completion.
 */
package com.synefen.ferry.common.emus;

/**
 * 摆渡发送端任务处理状态枚举
 *
 */
public enum FerryTaskStatusEnum {

    BEGIN_PULL(1, "开始拉取"),
    PULL_COMPLETE(2, "拉取完成"),
    SCAN_FILE_COMPLETE(3, "扫描摆渡文件完成"),
    PUT_SEND_COMPLETE(3, "放入发送文件夹完成"),
    CREATE_TASK_FILE_COMPLETE(4, "生成任务文件完成"),

    FERRY_TASK_FILE_BEGIN(5, "摆渡任务文件开始"),
    FERRY_TASK_FILE_COMPLETE(6, "摆渡任务文件完成"),
    FERRY_DETAIL_FILE_BEGIN(7, "摆渡明细文件开始"),
    FERRY_DETAIL_FILE_COMPLETE(8, "摆渡明细文件结束"),
    FERRY_TASK_COMPLETE(9, "摆渡任务完成"),

    /**
     * The failure state uses -1, so it sits outside the positive stage codes.
     */
    FERRY_FAIL(-1, "摆渡失败");

    private int code;
    private String defaultMessage;

    FerryTaskStatusEnum(int code, String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }

    public int getCode() {
        return code;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }
}
