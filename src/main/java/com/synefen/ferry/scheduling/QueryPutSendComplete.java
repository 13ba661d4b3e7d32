/*
 * On a cron schedule, hands the whole check of tasks whose files are in the send folder to
 * FerryTaskService.queryPutSendComplete.
 */
package com.synefen.ferry.scheduling;

import com.synefen.ferry.service.FerryTaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时查询摆渡任务状态-放入发送文件夹完成
 *
 * @ClassName: com.synefen.ferry.scheduling.QueryPutSendComplete
 */
@Component
public class QueryPutSendComplete {

    private static final Logger log = LoggerFactory.getLogger(QueryPutSendComplete.class);

    @Autowired
    private FerryTaskService ferryTaskService;
    /**
     * 定时查询摆渡任务状态-放入发送文件夹完成
     */
    @Scheduled(cron = "${scheduling-config.query-put-send-complete.cron}")
    public void queryPutSendComplete() {
        // Nothing is caught here, so a service exception propagates to Spring's scheduler, which
        // logs it and skips the end log line; the next cron tick runs as usual.
        log.info("===================================定时查询摆渡任务状态-放入发送文件夹完成===================================");

        //查询摆渡任务状态-放入发送文件夹完成
        ferryTaskService.queryPutSendComplete();

        log.info("===================================查询摆渡任务状态-放入发送文件夹完成结束===================================");
    }

}
