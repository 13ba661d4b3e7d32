/*
 * Response parsed from the boundary service: a status code, a message and a list of data entries.
 */
package com.synefen.ferry.dtos.response.boundary;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 边界服务返回结果，status_code 为 "0" 时成功
 */
@Data
public class BoundaryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String status_code;

    private String msg;

    private List<BoundaryResultData> data;
}
