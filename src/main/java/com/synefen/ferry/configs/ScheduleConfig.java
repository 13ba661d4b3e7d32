/*
 * Gives Spring's scheduled-task registrar its own pool of eight scheduler threads, so scheduled
 * jobs can overlap rather than queue behind one another on a single thread.
 */
package com.synefen.ferry.configs;

import java.util.concurrent.Executors;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
public class ScheduleConfig implements SchedulingConfigurer {

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        //设定一个大小为8的定时任务线程池
        taskRegistrar.setScheduler(Executors.newScheduledThreadPool(8));
    }
}
