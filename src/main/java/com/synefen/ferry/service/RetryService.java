/*
 * Calls the Baiduutil server over HTTP to start a pull for a ferry task, start a push for a
 * received task, query either result, and upload a file. Each call chooses its endpoint set
 * through BaiduutilServerConfig.getRequestApi(isZw). On the pull side isZw comes from the task's
 * region code; on the receive side it comes from isPushZw. The two start calls throw on failure so
 * Spring Retry can repeat them, while the query and upload calls return null or false instead. In
 * every method a reply of the literal string "fail" from HttpUtil.post counts as a failed call.
 */
package com.synefen.ferry.service;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.utils.Base64Util;
import com.synefen.ferry.common.utils.HttpUtil;
import com.synefen.ferry.configs.BaiduutilServerConfig;
import com.synefen.ferry.dtos.baiduutil.ChangeLogsRequestDto;
import com.synefen.ferry.dtos.baiduutil.FerryReceiveTaskPushResult;
import com.synefen.ferry.dtos.baiduutil.FerryTaskPullResult;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.entity.FerryTaskEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
     * Compared to "out-prod" exactly in postToBaiduutilServerPush, so a value naming several
     * profiles will not match.
     */
    @Value("${spring.profiles.active}")
    private String activeProfile;

    /**
     * Spring Retry retries only when the method throws, and only through the Spring proxy. A
     * "fail" reply or a non-200 code throws, so it is retried, and after the last attempt the
     * caller gets the exception. With 3 attempts the waits are 10 s, then 20 s; maxDelay caps each
     * wait at 60 s.
     */
    @Retryable(value = Exception.class, maxAttempts = 3,
            backoff = @Backoff(delay = 10000, maxDelay = 60000, multiplier = 2.0))
    public void postToBaiduutilServerPull(FerryTaskEntity ferryTaskEntity) {
        // Sends the task's time window and region code, an empty table list, and the task id as
        // autoFerryTaskId, which postToBaiduutilServerPullResult later queries by.
        ChangeLogsRequestDto requestDto = new ChangeLogsRequestDto();
        requestDto.setFromTime(ferryTaskEntity.getStartTime());
        requestDto.setEndTime(ferryTaskEntity.getEndTime());
        requestDto.setRegionCodes(ferryTaskEntity.getRegionCode());
        requestDto.setTables(new ArrayList<>());
        requestDto.setAutoFerryTaskId(ferryTaskEntity.getId());
        // Only region "govout-to-govin" selects the isZw endpoint set; any other code uses the
        // other set.
        boolean isZw = ferryTaskEntity.getRegionCode().equals("govout-to-govin");
        String pullResult = HttpUtil.post(baiduutilServerConfig.getRequestApi(isZw).getPullUrl(), JSONObject.toJSONString(requestDto));
        if ("fail".equals(pullResult)) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        JSONObject result = JSONObject.parseObject(pullResult);
        // The reply must hold a code equal to 200; a body that is not JSON makes parseObject
        // throw, which Spring Retry also retries.
        if (result.get("code") == null || result.getInteger("code") != 200) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        log.info("调用摆渡工具服务接口成功");
    }

    /**
     * Same retry policy as the pull call: three attempts waiting 10 s and then 20 s, after which
     * the caller gets the exception.
     */
    @Retryable(value = Exception.class, maxAttempts = 3,
            backoff = @Backoff(delay = 10000, maxDelay = 60000, multiplier = 2.0))
    public void postToBaiduutilServerPush(FerryReceiveTaskEntity receiveTaskEntity) {
        // The query string is appended after the request id; only the "out-prod" profile asks the
        // server to unzip.
        String isNeedUnzip = "?isNeedUnzip=false";
        if ("out-prod".equals(activeProfile)) {
            isNeedUnzip = "?isNeedUnzip=true";
        }
        boolean isZw = receiveTaskEntity.getIsPushZw() != null && receiveTaskEntity.getIsPushZw() == 1;
        // The URL is pushUrl + requestId + query, e.g. "…/push/" + "R1" + "?isNeedUnzip=false", so
        // pushUrl must end where the id belongs; the body is an empty JSON object.
        String pushResult = HttpUtil.post(baiduutilServerConfig.getRequestApi(isZw).getPushUrl()
                .concat(receiveTaskEntity.getRequestId()).concat(isNeedUnzip), "{}");
        if ("fail".equals(pushResult)) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        JSONObject result = JSONObject.parseObject(pushResult);
        if (result.get("code") == null || result.getInteger("code") != 200) {
            log.error("调用摆渡工具服务接口失败");
            throw new RuntimeException("调用摆渡工具服务接口失败");
        }
        log.info("调用摆渡工具服务接口成功");
    }

    /**
     * Not retried; returns null when the call fails or the reply has no "id", and only
     * autoFerryTaskId is sent.
     */
    public FerryTaskPullResult postToBaiduutilServerPullResult(FerryTaskEntity ferryTaskEntity) {
        ChangeLogsRequestDto requestDto = new ChangeLogsRequestDto();
        requestDto.setAutoFerryTaskId(ferryTaskEntity.getId());
        boolean isZw = ferryTaskEntity.getRegionCode().equals("govout-to-govin");
        String pullResult = HttpUtil.post(baiduutilServerConfig.getRequestApi(isZw).getPullQueryResultUrl(), JSONObject.toJSONString(requestDto));
        if ("fail".equals(pullResult)) {
            log.error("调用摆渡工具服务接口失败");
            return null;
        }
        JSONObject result = JSONObject.parseObject(pullResult);
        if (result.get("id") == null) {
            log.error("调用摆渡工具服务接口失败");
            return null;
        }
        log.info("调用摆渡工具服务接口成功");
        // The already-checked body is parsed a second time, into the typed result.
        return JSONObject.parseObject(pullResult, FerryTaskPullResult.class);
    }

    public FerryReceiveTaskPushResult postToBaiduutilServerPushResult(FerryReceiveTaskEntity receiveTaskEntity) {
        boolean isZw = receiveTaskEntity.getIsPushZw() != null && receiveTaskEntity.getIsPushZw() == 1;
        // The request id goes into the URL, and a reply without "requestId" counts as a failure
        // and returns null.
        String pushResult = HttpUtil.post(baiduutilServerConfig.getRequestApi(isZw).getPushQueryResultUrl().concat(receiveTaskEntity.getRequestId()), "{}");
        if ("fail".equals(pushResult)) {
            log.error("调用摆渡工具服务接口失败");
            return null;
        }
        JSONObject result = JSONObject.parseObject(pushResult);
        if (result.get("requestId") == null) {
            log.error("调用摆渡工具服务接口失败");
            return null;
        }
        log.info("调用摆渡工具服务接口成功");
        return JSONObject.parseObject(pushResult, FerryReceiveTaskPushResult.class);
    }

    public boolean postToBaiduutilServerUploadFile(FerryReceiveTaskEntity receiveTaskEntity, File file) {
        Map<String, Object> param = new HashMap<>();
        // The whole file goes as one Base64 JSON field.
        param.put("fileBase64", Base64Util.fileToBase64(file, false));
        param.put("requestId", receiveTaskEntity.getRequestId());
        boolean isZw = receiveTaskEntity.getIsPushZw() != null && receiveTaskEntity.getIsPushZw() == 1;
        String uploadResult = HttpUtil.post(baiduutilServerConfig.getRequestApi(isZw).getPushUploadUrl(), JSONObject.toJSONString(param));
        if ("fail".equals(uploadResult)) {
            log.error("调用摆渡工具服务接口失败");
            return false;
        }
        // True only means the call did not return "fail"; the reply body is not inspected.
        log.info("调用摆渡工具服务接口成功");
        return true;
    }

}
