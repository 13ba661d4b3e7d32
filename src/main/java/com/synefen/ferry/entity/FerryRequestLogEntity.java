/*
 * One request sent to the boundary service: the task and file it concerns, the target address, the
 * parameters sent, and the reply together with the boundary task id.
 */
package com.synefen.ferry.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 边界服务请求日志
 */
@Data
@TableName("ferry_request_log")
public class FerryRequestLogEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId
    private Long id;
    private Long ferryTaskId;
    private Long fileId;
    // 对端接收地址
    private String ferryAcceptUrl;
    /**
     * requestResult and boundaryTaskId stay null until
     * FerryRequestLogService.updateLogRequestResult fills them in.
     */
    private String requestParam;
    private String requestResult;
    private String boundaryTaskId;
    private Date createTime;
    private Date updateTime;
}
