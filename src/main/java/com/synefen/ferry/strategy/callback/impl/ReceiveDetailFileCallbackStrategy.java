/*
 * Handles a detail-file callback asynchronously. It parses the JSON into a FerryFileCallbackDto
 * and records that file's result. If a task id comes back, it then re-evaluates the owning task's
 * completion from its detail files.
 */
package com.synefen.ferry.strategy.callback.impl;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.dtos.FerryFileCallbackDto;
import com.synefen.ferry.service.FerryTaskService;
import com.synefen.ferry.strategy.callback.ReceiveCallbackStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ReceiveDetailFileCallbackStrategy implements ReceiveCallbackStrategy {
    private static final Logger log = LoggerFactory.getLogger(ReceiveDetailFileCallbackStrategy.class);

    @Autowired
    private FerryTaskService ferryTaskService;

    @Override
    @Async
    public void handle(String data) {
        FerryFileCallbackDto callbackDto = JSONObject.parseObject(data, FerryFileCallbackDto.class);

        // 修改单个摆渡明细文件任务结果
        log.info("修改单个摆渡明细文件结果");
        Long taskId = this.ferryTaskService.updateFerryDetailFileResult(callbackDto);
        // A null id means no matching file or task was found, so the completion check is skipped.
        if (taskId != null) {
            log.info("根据明细文件状态，修改任务状态，taskId：{}", taskId);
            this.ferryTaskService.updateFerryDetailFileComplete(taskId);
        } else {
            log.info("文件不存在，对应的任务也不存在");
        }
    }
}
