/*
 * Sends ferry pull and push requests to a remote tool service over HTTP and reads back their
 * results. The two task-starting methods turn any failure into a RuntimeException so Spring Retry
 * can re-run them, while the two result-query methods fail once with no retry. Each call checks
 * for a "fail" string from HttpUtil, parses the body as JSON, and then applies its own success
 * test. Push calls choose their endpoint from the active profile and the request id, and pull
 * calls choose it from the task's region code.
 */
package com.synefen.ferry.service;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.utils.HttpUtil;
import com.synefen.ferry.configs.BaiduutilServerConfig;
import com.synefen.ferry.dtos.baiduutil.ChangeLogsRequestDto;
import com.synefen.ferry.dtos.baiduutil.FerryReceiveTaskPushResult;
import com.synefen.ferry.dtos.baiduutil.FerryTaskPullResult;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.entity.FerryTaskEntity;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;

@Service
public class RetryService {

    private static final Logger log = LoggerFactory.getLogger(RetryService.class);

    @Autowired
    private BaiduutilServerConfig baiduutilServerConfig;

    /**
     * Read only by the push methods, where a profile name containing "out" can reroute a request.
     */
    @Value("${spring.profiles.active}")
    private String activeProfile;

    /**
     * Up to 3 attempts in total, waiting 10 s and then 20 s (10 s times the multiplier 2, under
     * the 60 s cap), because every throw below is an Exception. Retries apply only when the method
     * is called through the Spring proxy.
     */
    @Retryable(value = Exception.class, maxAttempts = 3, backoff = @Backoff(delay = 10000, maxDelay = 60000, multiplier = 2))
    public ChangeLogsRequestDto postToBaiduutilServerPull(FerryTaskEntity ferryTaskEntity) {
        ChangeLogsRequestDto requestDto = new ChangeLogsRequestDto();
        requestDto.setFromTime(ferryTaskEntity.getStartTime());
        requestDto.setEndTime(ferryTaskEntity.getEndTime());
        requestDto.setRegionCodes(ferryTaskEntity.getRegionCode());
        // An empty table list goes out with every pull; only time range, region and task id vary.
        requestDto.setTables(new ArrayList<>());
        requestDto.setAutoFerryTaskId(ferryTaskEntity.getId());
        requestDto.setNeedServerTimeCheck(true);

        String pullResult = HttpUtil.post(baiduutilServerConfig.getRequestApi(ferryTaskEntity.getRegionCode()).getPullUrl(), JSONObject.toJSONString(requestDto));

        if ("fail".equals(pullResult)) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        //成功 解析成json
        JSONObject result = JSONObject.parseObject(pullResult);
        // The null check must come first, because getInteger on a missing key would give null and
        // the comparison with 200 would then fail on unboxing.
        if (result.get("code") == null || result.getInteger("code") != 200) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        // The exact reply text "调用成功" yields null to the caller; any other message is expected to
        // be a JSON ChangeLogsRequestDto and is returned.
        if ("调用成功".equals(result.getString("message"))) {
            log.info("调用摆渡工具服务接口成功");
            return null;
        } else {
            //获得message的值  并解析成ChangeLogsRequestDto对象
            String messageStr = result.getString("message");
            if (messageStr == null) {
                log.error("调用摆渡工具服务接口失败，message字段为null");
                throw new RuntimeException("调用摆渡工具服务接口失败，message字段为null");
            }
            // 检查message是否为json格式
            try {
                ChangeLogsRequestDto message = JSONObject.parseObject(messageStr, ChangeLogsRequestDto.class);
                return message;
            } catch (Exception e) {
                log.error("调用摆渡工具服务接口失败，message不是json格式: {}", messageStr, e);
                throw new RuntimeException("调用摆渡工具服务接口失败，message不是json格式");
            }
        }
    }

    @Retryable(value = Exception.class, maxAttempts = 3, backoff = @Backoff(delay = 10000, maxDelay = 60000, multiplier = 2))
    public void postToBaiduutilServerPush(FerryReceiveTaskEntity receiveTaskEntity) {
        String regionCode = "";
        // Only this pairing changes the route; every other case keeps the empty region code for
        // the config lookup.
        if (activeProfile.contains("out") && receiveTaskEntity.getRequestId().contains("zw")) {
            //外网环境下requestId含zw的任务走govout-to-govin通道
            regionCode = "govout-to-govin";
        }
        // The request id is appended straight to the push URL, so "abc" on a URL ending "/push/"
        // becomes "/push/abc?isNeedUnzip=true", with an empty JSON body.
        String pushResult = HttpUtil.post(baiduutilServerConfig.getRequestApi(regionCode).getPushUrl().concat(receiveTaskEntity.getRequestId()).concat("?isNeedUnzip=true"), "{}");

        if ("fail".equals(pushResult)) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        //成功 解析成json
        JSONObject result = JSONObject.parseObject(pushResult);
        if (result.get("code") == null || result.getInteger("code") != 200) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }

        log.info("调用摆渡工具服务接口成功");
    }

    public FerryTaskPullResult postToBaiduutilServerPullResult(FerryTaskEntity ferryTaskEntity) {
        ChangeLogsRequestDto requestDto = new ChangeLogsRequestDto();
        requestDto.setAutoFerryTaskId(ferryTaskEntity.getId());
        String pullResult = HttpUtil.post(baiduutilServerConfig.getRequestApi(ferryTaskEntity.getRegionCode()).getPullQueryResultUrl(), JSONObject.toJSONString(requestDto));

        if ("fail".equals(pullResult)) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        //成功 解析成json
        JSONObject result = JSONObject.parseObject(pullResult);
        // This reply is judged by the presence of "id" rather than by a code field.
        if (result.get("id") == null) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        log.info("调用摆渡工具服务接口成功");
        // The raw string is parsed a second time, into the typed result.
        return JSONObject.parseObject(pullResult, FerryTaskPullResult.class);
    }

    public FerryReceiveTaskPushResult postToBaiduutilServerPushResult(FerryReceiveTaskEntity receiveTaskEntity) {
        String regionCode = "";
        if (activeProfile.contains("out") && receiveTaskEntity.getRequestId().contains("zw")) {
            regionCode = "govout-to-govin";
        }
        // Same routing as the push call, but the query URL is the request id alone, with no unzip
        // parameter.
        String pushResult = HttpUtil.post(baiduutilServerConfig.getRequestApi(regionCode).getPushQueryResultUrl().concat(receiveTaskEntity.getRequestId()), "{}");

        if ("fail".equals(pushResult)) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        //成功 解析成json
        JSONObject result = JSONObject.parseObject(pushResult);
        // Success here means the reply carries a "requestId" key.
        if (result.get("requestId") == null) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        log.info("调用摆渡工具服务接口成功");
        return JSONObject.parseObject(pushResult, FerryReceiveTaskPushResult.class);
    }
}
