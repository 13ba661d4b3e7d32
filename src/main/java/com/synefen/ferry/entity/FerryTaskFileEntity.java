/*
 * Sender-side file row in ferry_task_file. There is one row for each file scanned in a task's
 * package, plus one for the task info file, each with its transfer status, result and retry count.
 */
package com.synefen.ferry.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 摆渡任务文件（发送端）
 */
@Data
@TableName("ferry_task_file")
public class FerryTaskFileEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primary key. The receiver's file row reuses this same id.
     */
    @TableId
    private Long id;
    // 摆渡任务id
    private Long taskId;
    private String fileName;
    // 文件类型 FileTypeEnum
    private Integer fileType;
    // 文件路径，从 /requestId 开始
    private String fileUrl;
    // 文件状态 FerryTaskFileStatusEnum
    private Integer fileStatus;
    // 文件大小（KB）
    private BigDecimal fileSize;
    // 是否拆分 1是 0否
    private Integer isSplit;
    // 拆分出的子文件id，逗号分隔
    private String splitFileIds;
    /**
     * The md5 recorded by the sender. The receiver keeps it next to the md5 it computes after
     * receipt.
     */
    private String fileMd5;
    // 边界服务任务id
    private String boundaryTaskId;
    // 摆渡结果
    private String ferryResult;
    // 重试次数
    private Integer retryCount;
    private Date createTime;
    private Date updateTime;
}
