/*
 * Sends a parameter map as JSON to the boundary server's send URL, throttled by a shared rate
 * limiter and retried by Spring Retry. Each attempt first writes a request log row, then posts
 * with a role_code header. It parses the reply into a BoundaryResult and updates that row with the
 * raw reply and the boundary task id.
 */
package com.synefen.ferry.service;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.utils.HttpUtil;
import com.synefen.ferry.configs.BoundaryServerConfig;
import com.synefen.ferry.dtos.response.boundary.BoundaryResult;
import com.synefen.ferry.dtos.response.boundary.BoundaryResultData;
import com.google.common.util.concurrent.RateLimiter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;

/**
 * @desc 请求到边界接口
 */
@Service
public class SendRequestToBoundaryService {

    private static final Logger log = LoggerFactory.getLogger(SendRequestToBoundaryService.class);

    @Autowired
    private BoundaryServerConfig boundaryServerConfig;
    @Autowired
    private FerryRequestLogService ferryRequestLogService;

    // 所有请求共用一个限流器，每秒最多10个请求
    private final RateLimiter limiter = RateLimiter.create(10);

    /**
     * 发送请求到边界，失败时最多尝试3次
     */
    @Retryable(value = Exception.class, maxAttempts = 3, backoff = @Backoff(delay = 5000L, maxDelay = 60000L, multiplier = 2))
    public BoundaryResult send(Map<String, Object> paramMap) {
        // Blocks until a permit is free. The limiter is an instance field of a singleton service,
        // so all callers share the 10-per-second budget, and each retry attempt takes another
        // permit.
        limiter.acquire();

        String paramJson = JSONObject.toJSONString(paramMap);
        log.info("发送请求到边界服务");

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("role_code", boundaryServerConfig.getRoleCode());
        // A new log row is created on every attempt, so a request that fails three times leaves
        // three rows. The failure path throws before the row is updated.
        Long logId = ferryRequestLogService.createLog(paramMap.get("ferryTaskId"), paramMap.get("fileId"), paramMap.get("ferry_accept_url"), paramJson);
        String postResult = HttpUtil.post(boundaryServerConfig.getApi().getSendUrl(), paramJson, headerMap);

        // HttpUtil reports failure as the string "fail". Throwing makes @Retryable try again,
        // waiting about 5 s and then 10 s, so there are three attempts in all.
        if ("fail".equals(postResult)) {
            log.error("调用边界服务接口失败");
            throw new RuntimeException("调用边界服务接口失败");
        }
        BoundaryResult result = JSONObject.parseObject(postResult, BoundaryResult.class);
        log.info("发送请求到边界服务成功，返回值：{}", postResult);
        String boundaryTaskId = null;
        // The first data element's task id is kept only when status_code is "0"; otherwise null is
        // recorded. A null status_code or empty data throws here, which also triggers a retry.
        if (result.getStatus_code().equals("0")) {
            boundaryTaskId = result.getData().get(0).getTask_id();
        }
        ferryRequestLogService.updateLogRequestResult(logId, postResult, boundaryTaskId);
        return result;
    }
}
