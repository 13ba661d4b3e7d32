/*
 * Per-file ferry states with codes 1 to 4: pulled, ferry started, and then either ferry complete
 * or ferry failed, each carrying a default Chinese message.
 */
package com.synefen.ferry.common.emus;

/**
 * 摆渡文件处理状态枚举
 *
 */
public enum FerryTaskFileStatusEnum {

    PULL_COMPLETE(1, "拉取完成"),
    FERRY_BEGIN(2, "开始摆渡"),
    FERRY_COMPLETE(3, "摆渡完成"),
    FERRY_FAIL(4, "摆渡失败");

    private int code;
    private String defaultMessage;

    FerryTaskFileStatusEnum(int code, String defaultMessage) {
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
