/*
 * Pull result from the ferry tool service. Its fields are copied one by one onto the matching
 * ferry task row.
 */
package com.synefen.ferry.dtos.baiduutil;

import lombok.Data;

/**
 * 摆渡工具服务-拉取结果
 */
@Data
public class FerryTaskPullResult {
    // 摆渡任务id
    private Long id;
    private String requestId;
    // 摆渡包所在目录
    private String packageUrl;
    private String pullResult;
    private Integer taskStatus;
}
