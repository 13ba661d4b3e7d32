/*
 * Receiver-side file row in ferry_receive_task_file, linked to its receive task through taskId.
 */
package com.synefen.ferry.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 接收明细文件信息（接收端），id 与发送端的文件id相同
 */
@Data
@TableName("ferry_receive_task_file")
public class FerryReceiveTaskFileEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId
    private Long id;
    // 接收任务id
    private Long taskId;
    private String fileName;
    private Integer fileType;
    private String fileUrl;
    private BigDecimal fileSize;
    /**
     * The split fields and both md5 values sit side by side, so the md5 recorded by the sender can
     * be compared with the md5 computed after receipt.
     */
    private Integer isSplit;
    private String splitFileIds;
    // 发送端记录的md5
    private String fileMd5;
    // 文件状态 1未接收 2已接收
    private Integer fileStatus;
    // 合并状态 1未合并 2已合并
    private Integer mergeStatus;
    // 接收后文件的md5
    private String receiveFileMd5;
    private String receiveResult;
    private Date createTime;
    private Date updateTime;
}
