/*
 * Handles a task-file callback asynchronously. It parses the JSON, records the task file's result,
 * and, when a task id is returned, starts the detail-file stage. That stage first sends the
 * detail-file request for the task, then ferries each detail file.
 */
package com.synefen.ferry.strategy.callback.impl;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.dtos.FerryFileCallbackDto;
import com.synefen.ferry.service.FerryTaskFileService;
import com.synefen.ferry.service.FerryTaskService;
import com.synefen.ferry.strategy.callback.ReceiveCallbackStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ReceiveTaskFileCallbackStrategy implements ReceiveCallbackStrategy {
    private static final Logger log = LoggerFactory.getLogger(ReceiveTaskFileCallbackStrategy.class);

    @Autowired
    private FerryTaskService ferryTaskService;
    @Autowired
    private FerryTaskFileService ferryTaskFileService;

    @Override
    @Async
    public void handle(String data) {
        // The id returned by the status update drives both follow-up calls. When it is null,
        // neither request is sent.
        FerryFileCallbackDto callbackDto = JSONObject.parseObject(data, FerryFileCallbackDto.class);

        // 更新摆渡任务任务文件状态
        Long id = this.ferryTaskService.updateFerryTaskFileResult(callbackDto);
        // 任务摆渡成功
        if (id != null) {
            // 发送摆渡明细文件请求
            ferryTaskService.sendFerryDetailFile(id);

            // 发送摆渡单个明细文件
            this.ferryTaskFileService.ferryDetailFile(id);
        }
    }
}
