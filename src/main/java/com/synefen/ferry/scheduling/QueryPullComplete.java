/*
 * On a cron schedule, first has FerryTaskService update the status of pull tasks that have
 * finished, then fetches the pull-complete tasks and calls initFileInfo on each one.
 */
package com.synefen.ferry.scheduling;

import com.synefen.ferry.service.FerryTaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时查询摆渡任务状态-拉取完成
 *
 * @ClassName: com.synefen.ferry.scheduling.QueryPullComplete
 */
@Component
public class QueryPullComplete {

    private static final Logger log = LoggerFactory.getLogger(QueryPullComplete.class);

    @Autowired
    private FerryTaskService ferryTaskService;

    /**
     * 定时查询摆渡任务状态-拉取完成
     */
    @Scheduled(cron = "${scheduling-config.query-pull-complete.cron}")
    public void queryPullComplete() {
        // The status update runs first, so tasks it marks complete are found by the query in the
        // same run. With no try here, an exception from either call, or from initFileInfo for any
        // task, ends the run and leaves the rest.
        log.info("===================================定时查询摆渡任务状态-拉取完成===================================");

        //改变拉取任务状态
        ferryTaskService.queryPullIsComplete();
        //推送数据
        ferryTaskService.queryPullComplete().forEach(ferryTaskService::initFileInfo);

        log.info("===================================查询摆渡任务状态-拉取完成结束===================================");
    }

}
