/*
 * Binds the receive-config properties, a detection address and a package-list address, onto this
 * Spring bean.
 */
package com.synefen.ferry.configs;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binding goes through the Lombok-generated setters.
 */
@Data
@Component
@ConfigurationProperties(prefix = "receive-config")
public class ReceiveConfig {
    /**
     * 探测接口地址
     */
    private String detectionUrl;

    /**
     * 包列表地址
     */
    private String packageUrl;
}
