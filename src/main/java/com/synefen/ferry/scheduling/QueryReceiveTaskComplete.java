/*
 * On a cron schedule, has FerryReceiveTaskService update receive-task statuses first, then fetches
 * the receive tasks that have finished ferrying and calls sendCompleteFile for each. The update
 * comes first so the query sees tasks it has just marked finished. Each task runs in its own try,
 * so one failure is logged and the rest still run.
 */
package com.synefen.ferry.scheduling;

import cn.hutool.core.collection.CollectionUtil;

import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.service.FerryReceiveTaskService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时查询接收任务状态-摆渡完成
 *
 * @ClassName: com.synefen.ferry.scheduling.QueryReceiveTaskComplete
 */
@Component
public class QueryReceiveTaskComplete {

    private static final Logger log = LoggerFactory.getLogger(QueryReceiveTaskComplete.class);

    @Autowired
    private FerryReceiveTaskService ferryReceiveTaskService;

    /**
     * 定时查询接收任务状态-摆渡完成
     */
    @Scheduled(cron = "${scheduling-config.query-receive-task-complete.cron}")
    public void queryReceiveTaskComplete() {
        log.info("===================================定时查询接收任务状态-摆渡完成===================================");

        //改变接收任务的状态
        ferryReceiveTaskService.queryReceiveTaskIsComplete();

        //查询接收任务状态-摆渡完成
        List<FerryReceiveTaskEntity> ferryReceiveTaskList = ferryReceiveTaskService.queryReceiveTaskComplete();
        // A null or empty list skips the loop and goes straight to the end log line.
        if (CollectionUtil.isNotEmpty(ferryReceiveTaskList)) {
            for (FerryReceiveTaskEntity receiveTaskEntity : ferryReceiveTaskList) {

                // Only per-task errors are caught; an exception from the two service calls above
                // leaves the method before any task is handled.
                try {
                    //生成.complete文件，并回调
                    ferryReceiveTaskService.sendCompleteFile(receiveTaskEntity);
                } catch (Exception e) {
                    log.error("生成.complete文件，并回调出错，{}", e.getMessage(), e);
                }

            }
        }

        log.info("===================================查询接收任务状态-摆渡完成结束===================================");
    }

}
