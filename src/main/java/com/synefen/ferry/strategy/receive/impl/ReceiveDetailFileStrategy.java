/*
 * Hands each received detail-file payload to DetailFileQueue.DETAIL_FILE_RECEIVE_QUEUE unchanged,
 * so it can be processed later. handle runs asynchronously on the taskExecutor pool and does
 * nothing except enqueue the string.
 */
package com.synefen.ferry.strategy.receive.impl;

import com.synefen.ferry.common.queue.DetailFileQueue;
import com.synefen.ferry.strategy.receive.ReceiveStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * @ClassName ReceiveDetailFileStrategy
 * @Description 接收明细文件策略【目的将文件放入明细文件消息队列中等待一个一个进行解析】
 */
@Service
public class ReceiveDetailFileStrategy implements ReceiveStrategy {

    private static final Logger log = LoggerFactory.getLogger(ReceiveDetailFileStrategy.class);

    /**
     * 异步处理
     *
     * @param data
     */
    @Override
    @Async("taskExecutor")
    public void handle(String data) {
        try {
            log.info("接收明细文件策略，参数放入队列");
            // put can wait and be interrupted, which is why InterruptedException is caught below.
            DetailFileQueue.DETAIL_FILE_RECEIVE_QUEUE.put(data);
            log.info("接收明细文件策略，参数放入队列，完成");
        } catch (InterruptedException e) {
            e.printStackTrace();
            log.error("接收明细文件策略，参数放入队列异常，{}",e.getMessage(),e);
            // Restores the interrupt flag so the pool thread still sees the interruption; the
            // payload is not queued in this case.
            Thread.currentThread().interrupt();
        }
    }


}
