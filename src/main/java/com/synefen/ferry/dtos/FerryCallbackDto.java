/*
 * Empty serializable callback payload; Lombok @Data supplies equals, hashCode and toString.
 */
package com.synefen.ferry.dtos;

import lombok.Data;

import java.io.Serializable;

@Data
public class FerryCallbackDto implements Serializable {
   private static final long serialVersionUID=1L;
}
