package com.synefen.ferry.configs;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from the "receive-config" properties; packageUrl is the ferry file download prefix.
 */
@Component
@ConfigurationProperties(prefix = "receive-config")
@Data
public class ReceiveConfig {

    /**
     * 摆渡文件下载地址前缀
     */
    private String packageUrl;
}
