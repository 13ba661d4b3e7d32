/*
 * Change-log request parameters with Lombok accessors; isRemoveRepeat defaults to true unless a
 * caller sets it.
 */
package com.synefen.ferry.dtos.baiduutil;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class ChangeLogsRequestDto {
    private Date fromTime;
    private Date endTime;
    private String regionCode;
    private String regionCodes;
    private List<String> tables;
    private Boolean isRemoveRepeat = true;
    private Long autoFerryTaskId;
}
