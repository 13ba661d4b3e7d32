/*
 * Binds Spring Boot properties under the "ferry-channel-config" prefix: a target type, IP, port,
 * username, password and a send path. Lombok @Data generates the getters and setters.
 */
package com.synefen.ferry.configs;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "ferry-channel-config")
public class FerryChannelConfig {
    /**
     * 目标类型
     */
    private String targetType;
    /**
     * 目标IP
     */
    private String targetIp;
    /**
     * 目标端口
     */
    private Integer targetPort;
    /**
     * 目标用户名
     */
    private String targetUsername;
    /**
     * 目标密码
     */
    private String targetPassword;

    /**
     * 发送路径
     */
    private String sendPath;


}
