/*
 * Sender-side ferry task row in ferry_task. Each row covers one pull window, from startTime to
 * endTime, for a single region.
 */
package com.synefen.ferry.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 摆渡任务（发送端），即一个传输周期
 */
@Data
@TableName("ferry_task")
public class FerryTaskEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId
    private Long id;
    // 区域代码
    private String regionCode;
    // 拉取数据开始时间
    private Date startTime;
    // 拉取数据结束时间
    private Date endTime;
    // 任务状态 FerryTaskStatusEnum
    private Integer taskStatus;
    // 摆渡工具服务返回的请求id
    private String requestId;
    // 摆渡包所在目录
    private String packageUrl;
    // 拉取结果
    private String pullResult;
    // 摆渡结果
    private String ferryResult;
    /**
     * FerryTaskService orders by createTime to find a region's newest task, and compares it with a
     * cutoff to find overdue unfinished tasks.
     */
    private Date createTime;
    private Date updateTime;
}
