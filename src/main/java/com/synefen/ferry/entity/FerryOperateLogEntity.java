/*
 * Serializable row type that carries only a Long id, with accessors generated by Lombok.
 */
package com.synefen.ferry.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 摆渡操作日志（只有mapper引用，没有读写）
 */
@Data
public class FerryOperateLogEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
}
