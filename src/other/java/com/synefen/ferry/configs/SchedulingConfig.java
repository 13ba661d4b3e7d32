/*
 * Binds scheduling-config properties into two timing entries, one for creating ferry tasks and one
 * for checking whether a pull finished, each with a cron and an interval.
 */
package com.synefen.ferry.configs;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 轮渡定时任务配置
 * </p>
 *
 */
@Data
@Component
@ConfigurationProperties(prefix = "scheduling-config")
public class SchedulingConfig {
    /**
     * 定期创建轮渡任务
     */
    private ConfigDetail createFerryTask;
    /**
     * 查询拉取是否完成
     */
    private ConfigDetail queryPullComplete;
    @Data
    @FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
    public static class ConfigDetail {
        private String cron;
        /**
         * Boxed, so it stays null when the property is absent.
         */
        private Integer timeInterval;
    }
}
