/*
 * Base for response results that hold a status code, a message and the creation time in epoch
 * milliseconds. Subclasses choose among three constructors, and only the StatusCode one falls back
 * to defaults. isSucceed compares the code with StatusCode.succeed and is kept out of JSON by
 * @JsonIgnore.
 */
package com.synefen.ferry.dtos.response.result;

import com.synefen.ferry.common.emus.StatusCode;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;

/**
 * 返回结果 基类
 */
public abstract class AbstractRespResult {
    /**
     * 结果码
     */
    private int code;

    /**
     * 消息
     */
    private String msg;

    /**
     * 时间戳
     */
    private long timestamp;

    /**
     * 构造器。参数为空。
     */
    protected AbstractRespResult() {
        this.code = StatusCode.succeed.getCode();
        this.msg = StatusCode.succeed.getDefaultMessage();
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * 构造器。参数：code码和msg码。
     * @param code 结果码
     * @param message 消息文本
     */
    protected AbstractRespResult(int code, String message){
        this.code = code;
        // A raw int code has no enum to supply a default text, so a null or blank message becomes
        // "" instead.
        if(StringUtils.isBlank(message)){
          this.msg = "";
        }else {
            this.msg = message;
        }
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * 构造器。参数：code码和msg码。
     * @param statusCode 结果码
     * @param message 消息文本
     */
    protected AbstractRespResult(StatusCode statusCode, String message){
        // A null status is treated as success, so passing (null, "ok") yields the succeed code
        // with msg "ok".
        if (statusCode == null) {
            statusCode = StatusCode.succeed;
        }
        this.code = statusCode.getCode();
        // A blank message takes the enum's default text, so (succeed, " ") gives succeed's default
        // message.
        if(StringUtils.isBlank(message)){
            this.msg = statusCode.getDefaultMessage();
        }else {
            this.msg = message;
        }
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * 判断返回的结果是否是正常的成功状态.
     * @return 如果是 success，返回true，否则返回false
     */
    @JsonIgnore
    public boolean isSucceed() {
        // Only the number is compared, so a result built through the int constructor with
        // succeed's code also counts as success.
        return code==StatusCode.succeed.getCode();
    }

    public int getCode() {
        return code;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMsg() {
        return msg;
    }
}
