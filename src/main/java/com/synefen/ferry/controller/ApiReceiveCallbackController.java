/*
 * Receives three kinds of POST callbacks under /api/receive/callback: task file, detail file and
 * ferry completion. Each handler turns its bound request body back into a JSON string with
 * fastjson, logs that string and passes it to the strategy that ReceiveCallbackStrategyFactory
 * returns for a fixed key, so each strategy works on JSON text rather than on a DTO. The reply
 * carries code "0" once handle returns; an exception from a strategy propagates instead of
 * producing that reply.
 */
package com.synefen.ferry.controller;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.CommonConstant;
import com.synefen.ferry.dtos.FerryDto;
import com.synefen.ferry.dtos.FerryFileCallbackDto;
import com.synefen.ferry.dtos.response.boundary.BoundaryCallbackResult;
import com.synefen.ferry.strategy.callback.ReceiveCallbackStrategyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/receive/callback")
public class ApiReceiveCallbackController {

    private static final Logger log = LoggerFactory.getLogger(ApiReceiveCallbackController.class);

    @PostMapping("/ferry/task/file")
    public BoundaryCallbackResult ferryTaskFileCallback(@RequestBody FerryFileCallbackDto receiveCallbackDto) {
        String data = JSONObject.toJSONString(receiveCallbackDto);
        log.info("接收任务文件回调，参数：{}", data);
        // The task-file and detail-file endpoints bind the same DTO type and differ only in this
        // key, which alone decides which strategy processes the data.
        ReceiveCallbackStrategyFactory
                .getInstance(CommonConstant.RECEIVE_CALLBACK_STRATEGY_KEY_TASK_FILE)
                .handle(data);
        return new BoundaryCallbackResult("0", "接收成功");
    }

    @PostMapping("/ferry/detail/file")
    public BoundaryCallbackResult ferryDetailFileCallback(@RequestBody FerryFileCallbackDto receiveCallbackDto) {
        String data = JSONObject.toJSONString(receiveCallbackDto);
        log.info("接收明细文件回调，参数：{}", data);
        ReceiveCallbackStrategyFactory
                .getInstance(CommonConstant.RECEIVE_CALLBACK_STRATEGY_KEY_DETAIL_FILE)
                .handle(data);
        return new BoundaryCallbackResult("0", "接收成功");
    }

    /**
     * Unlike the file callbacks, this endpoint binds the body as a FerryDto, so the JSON handed to
     * the strategy has that type's fields.
     */
    @PostMapping("/ferry/complete")
    public BoundaryCallbackResult ferryComplete(@RequestBody FerryDto receiveCallbackDto) {
        String data = JSONObject.toJSONString(receiveCallbackDto);
        log.info("接收摆渡完成回调，参数：{}", data);
        ReceiveCallbackStrategyFactory
                .getInstance(CommonConstant.RECEIVE_CALLBACK_STRATEGY_KEY_FERRY_COMPLETE)
                .handle(data);
        return new BoundaryCallbackResult("0", "接收成功");
    }
}
