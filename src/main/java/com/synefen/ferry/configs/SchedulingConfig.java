/*
 * Binds the scheduling-config section of the application properties into one object with a cron
 * expression and a delay interval for each scheduled job. Lombok's @Data supplies the setters
 * Spring Boot uses to fill each nested key, such as scheduling-config.create-ferry-task.cron, into
 * a ConfigDetail; a job whose keys are absent keeps a null field.
 */
package com.synefen.ferry.configs;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "scheduling-config")
@Data
public class SchedulingConfig {

    /**
     * 创建摆渡任务去边界机
     */
    private ConfigDetail createFerryTask;

    /**
     * 查询拉取完成情况
     */
    private ConfigDetail queryPullComplete;

    /**
     * 明文ID批量上传 发送摆渡任务信息、清单和明细信息
     */
    private ConfigDetail sendFerryTaskFile;

    /**
     * 扫描在发送中的明细信息 做超时处理
     */
    private ConfigDetail scanErrorInfo;

    /**
     * 探测数据包
     */
    private ConfigDetail detectionReceiveFile;
    /**
     * 查询接收任务是否完成
     */
    private ConfigDetail queryReceiveTaskComplete;

    /**
     * Shared by all the jobs above.
     */
    @Data
    public static class ConfigDetail {

        /**
         * cron表达式
         */
        private String cron;

        /**
         * 延时间隔
         */
        private Integer timeInterval;
    }

}
