/*
 * Serializable holder of three string fields, with accessors, equals and hashCode generated by
 * Lombok @Data.
 */
package com.synefen.ferry.dtos.response.boundary;

import lombok.Data;

import java.io.Serializable;

@Data
public class BoundaryResultData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String resp_time;

    private String rest_time;

    private String task_id;

}
