/*
 * Receive-side task stages, each pairing an int code from 1 to 11 with a default Chinese message;
 * the codes rise in the order listed, from receiving the request through parsing, callbacks,
 * receiving detail files, merging and pushing to the final callback.
 */
package com.synefen.ferry.common.emus;

/**
 * 摆渡接收端任务处理状态枚举
 *
 */
public enum FerryReceiveTaskStatusEnum {

    RECEIVE_REQUEST(1, "接收请求"),
    PARSE_TASK_FILE(2, "解析任务文件"),
    INIT_TASK_INFO(3, "初始化任务信息"),

    TASK_FILE_CALLBACK(4, "任务文件回调请求端"),

    RECEIVE_DETAIL_FILE_BEGIN(5, "接收明细文件开始"),
    RECEIVE_DETAIL_FILE_COMPLETE(6, "接收明细文件完成"),
    MERGE_FILE_BEGIN(7, "合并文件开始"),
    MERGE_FILE_COMPLETE(8, "合并文件完成"),
    PUSH_DATA(9, "执行推送操作"),
    FERRY_COMPLETE(10, "摆渡完成"),
	CALLBACK_COMPLETE(11, "回调完成");

    private int code;
    private String defaultMessage;

    FerryReceiveTaskStatusEnum(int code, String defaultMessage) {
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
