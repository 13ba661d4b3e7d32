/*
 * Receives task files and detail files pushed by the boundary service. Each endpoint serialises
 * the request map back into a JSON string and passes it to the receive strategy registered under
 * its own key. It then answers success. The reply is sent only after handle returns, and an
 * exception thrown by the strategy propagates in place of the success reply.
 */
package com.synefen.ferry.controller;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.CommonConstant;
import com.synefen.ferry.dtos.response.boundary.BoundaryCallbackResult;
import com.synefen.ferry.strategy.receive.ReceiveStrategyFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 边界服务投递到对端的接收接口，原始参数以JSON交给接收策略（文件内容分片在原始参数中）
 */
@RestController
@RequestMapping("/api/receive")
public class ApiReceiveController {

    private static final Logger log = LoggerFactory.getLogger(ApiReceiveController.class);

    @PostMapping("/ferry/task/file")
    public BoundaryCallbackResult ferryTaskFile(@RequestBody Map<String, Object> data) {
        log.info("接收任务文件，fileId：{}", data.get("fileId"));
        // fileId is only logged, never checked, and the whole JSON string goes to the strategy.
        ReceiveStrategyFactory.getInstance(CommonConstant.RECEIVE_STRATEGY_KEY_TASK_FILE).handle(JSONObject.toJSONString(data));
        return new BoundaryCallbackResult("0", "接收成功");
    }

    @PostMapping("/ferry/detail/file")
    public BoundaryCallbackResult ferryDetailFile(@RequestBody Map<String, Object> data) {
        log.info("接收明细文件，fileId：{}", data.get("fileId"));
        ReceiveStrategyFactory.getInstance(CommonConstant.RECEIVE_STRATEGY_KEY_DETAIL_FILE).handle(JSONObject.toJSONString(data));
        return new BoundaryCallbackResult("0", "接收成功");
    }
}
