package com.synefen.ferry.configs;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 轮渡开关配置
 * </p>
 *
 */
@Data
@Component
@ConfigurationProperties(prefix = "ferry-switch-config")
public class FerrySwitchConfig {
    /**
     * 启用拉取数据
     */
    private Boolean enablePull;
    /**
     * 等待上一次轮渡任务
     */
    private Boolean waitLastTask;
}
