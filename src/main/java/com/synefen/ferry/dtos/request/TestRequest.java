/*
 * Empty request DTO; Lombok @Data gives it only equals, hashCode and toString.
 */
package com.synefen.ferry.dtos.request;

import lombok.Data;

@Data
public class TestRequest {

}
