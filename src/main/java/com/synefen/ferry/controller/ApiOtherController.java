/*
 * REST endpoint under /api/other that accepts any JSON object, logs it and acknowledges it.
 */
package com.synefen.ferry.controller;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.dtos.response.boundary.BoundaryCallbackResult;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/other")
public class ApiOtherController {

    private static final Logger log = LoggerFactory.getLogger(ApiOtherController.class);

    /**
     * Only logs the whole body and always answers code "0". Nothing in the payload is checked or
     * stored.
     */
    @PostMapping("/message")
    public BoundaryCallbackResult message(@RequestBody Map<String, Object> data){
        // The map is serialised again with fastjson for the log, so the logged text may not match
        // the raw request body character for character.
        log.info("参数：{}", JSONObject.toJSONString(data));
        // Status code "0" is the value the boundary types treat as success.
        return new BoundaryCallbackResult("0", "接收成功");
    }
}
