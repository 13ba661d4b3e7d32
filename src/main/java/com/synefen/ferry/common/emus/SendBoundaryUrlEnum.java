/*
 * Relative API paths on the peer side, keyed by int code: codes 1 and 2 send the task and detail
 * files, codes 3 to 5 send callbacks for those files and for ferry completion, and 99 carries any
 * other message.
 */
package com.synefen.ferry.common.emus;

/**
 * @Program: ferry
 * @Description: 发送到对端的接口地址
 */
public enum SendBoundaryUrlEnum {

    SEND_TASK_FILE(1, "/api/receive/ferry/task/file"),
    SEND_DETAIL_FILE(2, "/api/receive/ferry/detail/file"),

    SEND_TASK_FILE_CALLBACK(3, "/api/receive/callback/ferry/task/file"),
    SEND_DETAIL_FILE_CALLBACK(4, "/api/receive/callback/ferry/detail/file"),
    SEND_FERRY_COMPLETE_CALLBACK(5, "/api/receive/callback/ferry/complete"),
    SEND_OTHER_MESSAGE(99, "/api/other/message");

    private int code;
    private String value;

    SendBoundaryUrlEnum(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
