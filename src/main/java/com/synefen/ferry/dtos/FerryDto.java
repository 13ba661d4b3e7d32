/*
 * Serializable base payload carrying task id, result, request id, callback address and image data;
 * Lombok @Data generates accessors.
 */
package com.synefen.ferry.dtos;

import lombok.Data;

import java.io.Serializable;

@Data
public class FerryDto implements Serializable{
    private static final long serialVersionUID=1L;
    private String ferryTaskId;
    private String ferryTaskResult;//排渡结果
    private String requestId;//请求id
    private String ferry_accept_url;//回调地址
    private String img_base64;//归档二维码
}
