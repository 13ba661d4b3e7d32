/*
 * Consumes the shared static detail-file receive queue on a schedule, parsing each JSON message
 * into a FerryFileDto. The task is first marked as beginning to receive, and non-normal file types
 * get content from the raw message. The file is then handed to the receive service by id. Only on
 * success is the boundary system called back and the task marked complete. Any exception puts the
 * raw message back, so every step before the failure runs again on the next pass.
 */
package com.synefen.ferry.scheduling;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.emus.FileTypeEnum;
import com.synefen.ferry.common.emus.SendBoundaryUrlEnum;
import com.synefen.ferry.common.queue.DetailFileQueue;
import com.synefen.ferry.dtos.FerryFileDto;
import com.synefen.ferry.service.FerryReceiveTaskFileService;
import com.synefen.ferry.service.FerryReceiveTaskService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DetailFileReceiveQueueTake {

    private static final Logger log = LoggerFactory.getLogger(DetailFileReceiveQueueTake.class);

    @Autowired
    private FerryReceiveTaskService ferryReceiveTaskService;
    @Autowired
    private FerryReceiveTaskFileService ferryReceiveTaskFileService;

    /**
     * Runs at second 10 of each minute and takes the messages queued when it starts; one that
     * fails goes back for the next run.
     */
    @Scheduled(cron = "10 */1 * * * ?")
    public void queueTake() {
        log.info("===================================定时从明细文件队列取值并操作===================================");
        // The loop is bounded by the size at start so that re-queued failures are not taken twice
        // in one run; with 2 messages queued, the loop takes exactly 2.
        int count = DetailFileQueue.DETAIL_FILE_RECEIVE_QUEUE.size();
        while (count-- > 0) {
            String data = null;
            try {
                log.info("明细文件队列有值，大小：{}，可以取值", DetailFileQueue.DETAIL_FILE_RECEIVE_QUEUE.size());
                data = DetailFileQueue.DETAIL_FILE_RECEIVE_QUEUE.take();

                FerryFileDto ferryFileDto = JSONObject.parseObject(data, FerryFileDto.class);

                log.info("接收明细文件策略，基本参数");
                log.info("ferryTaskId：{}", ferryFileDto.getFerryTaskId());
                log.info("requestId：{}", ferryFileDto.getRequestId());
                log.info("fileId：{}", ferryFileDto.getFileId());
                log.info("fileType：{}", ferryFileDto.getFileType());

                // Long.parseLong throws on a null or non-numeric id, and that exception lands in
                // the catch and re-queues the message.
                ferryReceiveTaskService.updateTaskStatusReceiveDetailFileBegin(Long.parseLong(ferryFileDto.getFerryTaskId()));

                // 非普通文件，需转为base64字符串
                if (ferryFileDto.getFileType().intValue() != FileTypeEnum.NORMAL.getCode()) {
                    log.info("文件类型不是普通文件，需要转文件的base64字符串，文件id：{}", ferryFileDto.getFileId());
                    // Passes the whole raw queued string, not a parsed field, to the DTO before
                    // getImg_base64 is read below.
                    ferryFileDto.putFileContent(data);
                }

                // A false result throws nothing, so the message is neither re-queued nor
                // completed, and the task keeps only its begin update.
                boolean receiveTaskFileSuccess = ferryReceiveTaskFileService.receiveTaskDetailFile(Long.parseLong(ferryFileDto.getFileId()), ferryFileDto.getImg_base64());
                if (receiveTaskFileSuccess) {
                    // 接收明细文件成功，需要回调给边界系统
                    ferryReceiveTaskFileService.callbackToBoundary(Long.parseLong(ferryFileDto.getFileId()), SendBoundaryUrlEnum.SEND_DETAIL_FILE_CALLBACK);
                    // Runs after the callback, so a callback exception skips completion and
                    // re-queues the message, which repeats the begin update and the file receive
                    // on retry.
                    ferryReceiveTaskService.updateTaskStatusReceiveDetailFileComplete(Long.parseLong(ferryFileDto.getFerryTaskId()));
                }

            } catch (Exception e) {
                e.printStackTrace();
                log.error("定时从明细文件队列取值并操作异常，{}", e.getMessage(), e);
                if (StringUtils.isNotBlank(data)) {
                    try {
                        log.info("定时从明细文件队列取值并操作异常，参数放入队列");
                        // Re-queued at the tail, behind the messages counted for this run, so it
                        // is retried on the next run.
                        DetailFileQueue.DETAIL_FILE_RECEIVE_QUEUE.put(data);
                        log.info("定时从明细文件队列取值并操作异常，参数放入队列，完成");
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        log.error("定时从明细文件队列取值并操作异常，参数放入队列异常，{}", ie.getMessage(), ie);
                    }
                }
            }
        }
        log.info("===================================定时从明细文件队列取值并操作结束===================================");
    }
}
