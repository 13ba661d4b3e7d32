/*
 * Receives a ferry task file and sets up its task, while a Redisson distributed lock allows only
 * one file to be handled at a time. handle runs on the taskExecutor pool and takes the lock. It
 * parses the JSON payload into a FerryFileDto and asks receiveRequest for a package URL. Only when
 * that URL is present does it run parseTaskFile, then initTaskInfo, then taskFileCallback, because
 * initTaskInfo needs the parsed entities and the URL. Exceptions are logged and not rethrown, and
 * the lock is released in finally.
 */
package com.synefen.ferry.strategy.receive.impl;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.emus.FileTypeEnum;
import com.synefen.ferry.dtos.FerryFileDto;
import com.synefen.ferry.entity.FerryTaskFileEntity;
import com.synefen.ferry.service.FerryReceiveTaskService;
import com.synefen.ferry.strategy.receive.ReceiveStrategy;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * @ClassName ReceiveTaskFileStrategy
 * @Description 接收任务文件策略【目的解析文件】
 */
@Service
public class ReceiveTaskFileStrategy implements ReceiveStrategy {

    /**
     * 日志工厂
     */
    private static final Logger log = LoggerFactory.getLogger(ReceiveTaskFileStrategy.class);

    @Autowired
    private FerryReceiveTaskService ferryReceiveTaskService;

    @Autowired
    private RedissonClient redissonClient;

    @Override
    @Async("taskExecutor")
    public void handle(String data) {

        //锁的key
        String lockKey = "REDISSON_LOCK_RECEIVE_TASK_FILE";
        log.info("接收摆渡任务文件， lockKey：{}，取锁中.....",lockKey);
        RLock lock =redissonClient.getLock(lockKey);
        // Waits with no time limit to acquire the lock. The lease ends by itself after 300
        // seconds, so a run longer than that can overlap with the next holder. Every file uses the
        // same fixed key, so all task files are handled one at a time.
        lock.lock(300, TimeUnit.SECONDS);
        //取到锁后
        log.info("取到锁");

        try {
            FerryFileDto ferryFileDto = JSONObject.parseObject(data, FerryFileDto.class);
            log.info("接收任务文件策略，基本参数");
            log.info("ferryTaskId：{}",ferryFileDto.getFerryTaskId());
            log.info("requestId：{}",ferryFileDto.getRequestId());
            log.info("fileId：{}",ferryFileDto.getFileId());
            log.info("fileType：{}",ferryFileDto.getFileType());
            log.info("isPushZw：{}",ferryFileDto.getIsPushZw());

            //验证接收文件的任务的准备情况
            String packageUrl = ferryReceiveTaskService.receiveRequest(ferryFileDto);
            // A blank URL skips parsing, task setup and the callback.
            if (StringUtils.isNotBlank(packageUrl)){
                //如果不是普通文件【正文文件/images压缩文件】，则需要根据base64转化
                if (ferryFileDto.getFileType()!= FileTypeEnum.NORMAL.getCode()){
                    //将文件内容取出来
                    log.info("接收摆渡任务文件，需要转文件的base64字符串，文件id：{}",ferryFileDto.getFileId());
                    // Passes the whole raw JSON string, not a single field, so the file content
                    // can be taken from it.
                    ferryFileDto.putFileContent(data);
                }

                //解析摆渡文件
                List<FerryTaskFileEntity> ferryTaskFileEntityList = ferryReceiveTaskService.parseTaskFile(ferryFileDto);
                //初始化摆渡任务
                ferryReceiveTaskService.initTaskInfo(ferryFileDto, ferryTaskFileEntityList, packageUrl);
                //执行回调
                ferryReceiveTaskService.taskFileCallback(ferryFileDto);
            }
        }catch (Exception e) {
            e.printStackTrace();
            // The error is not rethrown, so the async caller is never told about the failure.
            log.error("接收摆渡任务文件异常，{}",e.getMessage(),e);
        }finally {
            // If the lease has already expired, this thread no longer holds the lock, and
            // Redisson's unlock would throw IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            log.info("接收摆渡任务文件，lockKey：{}，解锁",lockKey);
        }
    }
}
