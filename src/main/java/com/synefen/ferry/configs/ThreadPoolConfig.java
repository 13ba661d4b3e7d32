/*
 * Defines the taskExecutor bean, a bounded thread pool for background work that is already
 * initialized when handed to Spring.
 */
package com.synefen.ferry.configs;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 创建线程池配置
 *
 * @Configuration标识此类是一个Spring配置类，用于管理Spring容器中的Bean
 */
@Configuration
public class ThreadPoolConfig {

    /**
     * 通过 @Bean 注解定义了一个名为 taskExecutor 的 Bean方法；
     * 当需要启动任务的时候将配置此线程池执行
     */
    @Bean(name = "taskExecutor")
    public TaskExecutor taskExecutor() {
        // 创建线程池
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // 核心线程池大小
        int corePoolSize = 5;
        // The pool runs up to 5 threads, then holds further tasks in the 500-slot queue, and adds
        // threads beyond 5, up to 11 from 5 * 2 + 1, only once that queue is full; with 11 busy
        // threads and 500 queued tasks, the default abort policy rejects new submissions.
        executor.setCorePoolSize(corePoolSize);
        // 最大线程池大小
        executor.setMaxPoolSize(corePoolSize * 2 + 1);
        // 线程池空闲时间(超过60秒没有请求将销毁)
        executor.setKeepAliveSeconds(60);
        // 队列容量
        executor.setQueueCapacity(500);
        // 线程名称前缀
        executor.setThreadNamePrefix("custom-thread-");

        // 线程池关闭时等待所有任务都完成再继续销毁其他的Bean
        executor.setWaitForTasksToCompleteOnShutdown(true);
        // 线程池关闭时等待任务完成的最长时间
        executor.setAwaitTerminationSeconds(60);

        // 初始化线程池
        executor.initialize();

        return executor;
    }
}
