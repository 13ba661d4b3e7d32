/*
 * Callback payload of status code, message and task id, with Lombok accessors.
 */
package com.synefen.ferry.dtos.request;

import lombok.Data;

@Data
public class BoundaryCallbackRequest {
    private String status_code;

    private String msg;

    private String task_id;


}
