/*
 * Accepts notifications from the boundary service at /api/boundary/callback/notify, logs the
 * request body and acknowledges each call with code "0".
 */
package com.synefen.ferry.controller;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.dtos.request.BoundaryCallbackRequest;
import com.synefen.ferry.dtos.response.boundary.BoundaryCallbackResult;
import com.synefen.ferry.service.FerryRequestLogService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/boundary/callback")
public class BoundaryServerCallbackController {

    private static final Logger log = LoggerFactory.getLogger(BoundaryServerCallbackController.class);

    @Autowired
    private FerryRequestLogService ferryRequestLogService;

    @RequestMapping("/notify")
    public BoundaryCallbackResult notify(@RequestBody BoundaryCallbackRequest request) {

        // A null body is logged as an empty string instead of being passed to fastjson.
        log.info("边界服务回调接口，参数：{}", request == null ? "" : JSONObject.toJSONString(request));
        // Matches only requests with a non-blank task_id and status_code "0"; the block is empty,
        // so every request gets the same reply.
        if (request != null && StringUtils.isNotBlank(request.getTask_id()) && "0".equals(request.getStatus_code())) {

           // 暂不处理
        }

        return new BoundaryCallbackResult("0", "回调成功");
    }
}
