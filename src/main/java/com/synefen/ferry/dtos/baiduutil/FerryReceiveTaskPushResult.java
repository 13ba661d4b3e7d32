/*
 * Result of pushing a receive task: its request id, task status code and receive result text.
 */
package com.synefen.ferry.dtos.baiduutil;

import lombok.Data;

/**
 * 摆渡工具服务-推送结果
 */
@Data
public class FerryReceiveTaskPushResult {
    private String requestId;
    private Integer taskStatus;
    private String receiveResult;
}
