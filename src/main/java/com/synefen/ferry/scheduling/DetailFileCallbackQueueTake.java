/*
 * Consumes the shared static detail-file callback queue on a schedule. Each message is a JSON
 * string parsed into a FerryFileCallbackDto. The task service records that single file's result
 * and returns its task id, and that id drives the task-level update. Any exception puts the raw
 * string back on the same queue, so the whole sequence is retried on a later run.
 */
package com.synefen.ferry.scheduling;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.queue.DetailFileQueue;
import com.synefen.ferry.dtos.FerryFileCallbackDto;
import com.synefen.ferry.service.FerryTaskService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DetailFileCallbackQueueTake {

    private static final Logger log = LoggerFactory.getLogger(DetailFileCallbackQueueTake.class);

    @Autowired
    private FerryTaskService ferryTaskService;

    /**
     * Runs at second 5 of each minute, five seconds before the receive queue job, and takes the
     * messages queued when it starts; one that fails goes back for the next run.
     */
    @Scheduled(cron = "5 */1 * * * ?")
    public void queueTake() {
        log.info("===================================定时从明细文件回调队列取值并操作===================================");
        // Taking only the size seen at start stops a message that is put back from being taken
        // again in the same run; for example, a size of 3 means exactly three takes.
        int count = DetailFileQueue.DETAIL_FILE_CALLBACK_QUEUE.size();
        while (count-- > 0) {
            // Declared outside the try so the catch can put the message back.
            String data = null;
            try {
                log.info("明细文件回调队列有值，大小：{}，可以取值", DetailFileQueue.DETAIL_FILE_CALLBACK_QUEUE.size());
                data = DetailFileQueue.DETAIL_FILE_CALLBACK_QUEUE.take();
                FerryFileCallbackDto callbackDto = JSONObject.parseObject(data, FerryFileCallbackDto.class);

                log.info("修改单个摆渡明细文件结果");
                // A null id, which the log ties to a missing file, skips the task update without
                // an exception, so the message is consumed and not retried.
                Long taskId = ferryTaskService.updateFerryDetailFileResult(callbackDto);

                if (taskId != null) {
                    log.info("根据明细文件状态，修改任务状态，taskId：{}", taskId);
                    ferryTaskService.updateFerryDetailFileComplete(taskId);
                } else {
                    log.info("文件不存在，对应的任务也不存在");
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("定时从明细文件回调队列取值并操作异常，{}", e.getMessage(), e);
                // Blank data is never put back; this covers a failure in take itself, where data
                // is still null.
                if (StringUtils.isNotBlank(data)) {
                    try {
                        log.info("定时从明细文件回调队列取值并操作异常，回调参数放入队列");
                        // Goes to the tail, behind the messages counted for this run, so it is
                        // taken again on the next run.
                        DetailFileQueue.DETAIL_FILE_CALLBACK_QUEUE.put(data);
                        log.info("定时从明细文件回调队列取值并操作异常，回调参数放入队列，完成");
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        log.error("定时从明细文件回调队列取值并操作异常，回调参数放入队列异常，{}", ie.getMessage(), ie);
                    }
                }
            }
        }
        log.info("===================================定时从明细文件回调队列取值并操作结束===================================");
    }
}
