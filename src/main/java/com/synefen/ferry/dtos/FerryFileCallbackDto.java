/*
 * Adds a file id, status and result detail to the base ferry payload for per-file callbacks.
 */
package com.synefen.ferry.dtos;

import lombok.Data;

@Data
public class FerryFileCallbackDto extends FerryDto {

    private static final long serialVersionUID=1L;

    private String fileId;//排渡文件id

    private Integer fileStatus;//排渡文件状态

    private String ferryResult;//排渡文件结果详情
}
