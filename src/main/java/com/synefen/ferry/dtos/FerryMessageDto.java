/*
 * Ferry message payload that adds no fields to the base DTO.
 */
package com.synefen.ferry.dtos;

import lombok.Data;

/**
 * @description: 电子档案排渡消息
 */
@Data
public class FerryMessageDto extends FerryDto{

    private static final long serialVersionUID=1L;

}
