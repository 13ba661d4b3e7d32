/*
 * File kinds with codes 1 to 6, separating task, SQL, normal and TXT files, the child pieces
 * produced by splitting, and files whose names contain special characters.
 */
package com.synefen.ferry.common.emus;

/**
 * 文件类型枚举
 *
 */
public enum FileTypeEnum {

    TASK(1, "任务文件"),
    SQL(2, "sql文件"),
    NORMAL(3, "普通文件"),
    CHILDREN(4, "子文件（拆分）"),
    TXT(5, "txt文件"),
    SPECIAL(6, "特殊字符名称文件");

    private int code;
    private String defaultMessage;

    FileTypeEnum(int code, String defaultMessage) {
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
