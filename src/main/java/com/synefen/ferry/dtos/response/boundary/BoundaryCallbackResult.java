/*
 * Reply body that the receive endpoints return to the boundary service.
 */
package com.synefen.ferry.dtos.response.boundary;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 接收边界服务请求后的应答
 */
@Data
@NoArgsConstructor
public class BoundaryCallbackResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The snake-case names give JSON keys status_code and msg.
     */
    private String status_code;

    private String msg;

    public BoundaryCallbackResult(String status_code, String msg) {
        this.status_code = status_code;
        this.msg = msg;
    }
}
