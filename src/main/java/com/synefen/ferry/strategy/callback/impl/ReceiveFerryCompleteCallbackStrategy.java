/*
 * Handles a ferry-complete callback asynchronously by parsing the JSON into a FerryDto and passing
 * it to the task service to mark the task complete.
 */
package com.synefen.ferry.strategy.callback.impl;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.dtos.FerryDto;
import com.synefen.ferry.service.FerryTaskService;
import com.synefen.ferry.strategy.callback.ReceiveCallbackStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ReceiveFerryCompleteCallbackStrategy implements ReceiveCallbackStrategy {
    private static final Logger log = LoggerFactory.getLogger(ReceiveFerryCompleteCallbackStrategy.class);

    @Autowired
    private FerryTaskService ferryTaskService;

    /**
     * Runs on Spring's async executor, so the caller gets no result. Malformed JSON fails there
     * rather than at the caller.
     */
    @Override
    @Async
    public void handle(String data) {
        FerryDto ferryDto = JSONObject.parseObject(data, FerryDto.class);

        this.ferryTaskService.updateFerryTaskComplete(ferryDto);
    }
}
