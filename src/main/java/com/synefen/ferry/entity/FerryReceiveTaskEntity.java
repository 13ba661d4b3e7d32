/*
 * Receiver-side task row in ferry_receive_task. It counts how many of the task's files have
 * arrived and records the push outcome.
 */
package com.synefen.ferry.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据接收任务（接收端）
 */
@Data
@TableName("ferry_receive_task")
public class FerryReceiveTaskEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primary key that MyBatis-Plus uses for updateById and getById. It is distinct from
     * ferryTaskId, which points at the sender's task.
     */
    @TableId
    private Long id;
    // 发送端摆渡任务id（经摆渡文件夹接收的任务为空）
    private Long ferryTaskId;
    // 请求id
    private String requestId;
    // 是否推送到政务网 1是 0否
    private Integer isPushZw;
    // 接收包路径
    private String packageUrl;
    // 任务状态 FerryReceiveTaskStatusEnum
    private Integer taskStatus;
    // 文件总数
    private Integer fileTotalCount;
    // 已接收文件数
    private Integer fileReceiveCount;
    // 推送结果
    private String receiveResult;
    private Date createTime;
    private Date updateTime;
}
