/*
 * Runs ferry tasks through a status lifecycle, one region at a time, with every step stored as a
 * FerryTaskEntity row. createFerryTask opens a new pull window that begins where the latest task
 * ended, or replaces a latest task left unfinished for two hours. queryPullIsComplete polls the
 * remote tool service for BEGIN_PULL tasks and stores the requestId, packageUrl and status it
 * returns. queryPullComplete takes PULL_COMPLETE tasks under a Redisson lock, gets the zip file
 * named requestId.zip under packageUrl (a download from object storage or a local copy), copies it
 * to the send path and advances the status. A "zw" suffix on requestId marks gov-network packages,
 * whose file on disk has no suffix.
 */
package com.synefen.ferry.service;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.synefen.ferry.common.emus.FerryTaskStatusEnum;
import com.synefen.ferry.common.utils.DateUtil;
import com.synefen.ferry.common.utils.IdGeneratorSnowflake;
import com.synefen.ferry.common.utils.ObsUtil;
import com.synefen.ferry.configs.FerryChannelConfig;
import com.synefen.ferry.configs.FerrySwitchConfig;
import com.synefen.ferry.configs.SchedulingConfig;
import com.synefen.ferry.dao.mapper.FerryTaskMapper;
import com.synefen.ferry.dtos.baiduutil.ChangeLogsRequestDto;
import com.synefen.ferry.dtos.baiduutil.FerryTaskPullResult;
import com.synefen.ferry.entity.FerryTaskEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FerryTaskService extends ServiceImpl<FerryTaskMapper, FerryTaskEntity> {

    private static final Logger log = LoggerFactory.getLogger(FerryTaskService.class);

    @Autowired
    private SchedulingConfig schedulingConfig;

    @Autowired
    private RetryService retryService;

    @Autowired
    private IdGeneratorSnowflake snowflake;

    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private FerrySwitchConfig ferrySwitchConfig;

    @Transactional
    public void createFerryTask(String regionCode){
        log.info("开始创建摆渡任务，regionCode：{}", regionCode);

        Date nowTime = new Date();

        // 查询最近一次任务
        LambdaQueryChainWrapper<FerryTaskEntity> lqw = lambdaQuery();
        lqw.eq(FerryTaskEntity::getRegionCode, regionCode);
        lqw.orderByDesc(FerryTaskEntity::getCreateTime);
        lqw.last("limit 1");
        List<FerryTaskEntity> list = lqw.list();
        FerryTaskEntity lastTask = CollectionUtil.isNotEmpty(list) ? list.get(0) : null;
        log.info(lastTask == null ? "没有最近一次任务" : "最近一次的任务数据为：" + JSONObject.toJSONString(lastTask));

        // 最近一次任务存在且未完成时，判断是否需要补偿
        if(lastTask != null && lastTask.getTaskStatus() != FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode()){
            log.info("最近一次摆渡任务未完成");

            // Two hours in milliseconds, 7,200,000. For example, a task created at 10:00 and still
            // unfinished at 12:05 differs by 7,500,000 ms, so it is compensated.
            long intervalTime = 2 * 3600 * 1000;
            long differenceTime = nowTime.getTime() - lastTask.getCreateTime().getTime();
            if(differenceTime >= intervalTime){
                log.info("最近一次任务的创建时间>=2小时，进行补偿，复制一个任务出来，重新摆渡");

                String requestId = "";
                boolean isNeedRetryPull = false;

                // 查询文件是否拉取完成，如果拉取没有完成，或本地没有摆渡包（如下载失败），重新去拉取文件
                if(lastTask.getTaskStatus() == FerryTaskStatusEnum.BEGIN_PULL.getCode()
                        || !FileUtil.exist(lastTask.getPackageUrl() + File.separator + lastTask.getRequestId() + ".zip")){
                    log.info("最近一次任务的状态是：{}，或摆渡包不存在，所以需要重新拉取", lastTask.getTaskStatus());
                    isNeedRetryPull = true;
                }else {
                    log.info("最近一次任务的状态是：{}，不用需要重新拉取，直接复制摆渡包即可", FerryTaskStatusEnum.BEGIN_PULL.getDefaultMessage());
                    // 复制摆渡包
                    requestId = "" + snowflake.snowflakeId();
                    String oldZip = lastTask.getPackageUrl().
                            concat(File.separator).concat(lastTask.getRequestId()).concat(".zip");
                    String newZip = lastTask.getPackageUrl().
                            concat(File.separator).concat(requestId).concat(".zip");

                    FileUtil.copy(oldZip, newZip, true);

                    log.info("文件复制完成，oldZip：{}, newZip：{}", oldZip, newZip);

                    // The "zw" suffix goes on the requestId but not on newZip. Later,
                    // queryPullComplete strips "zw" from the path to find this copied file and
                    // copies it to the suffixed name.
                    if(lastTask.getRequestId().contains("zw")){
                        requestId = requestId.concat("zw");
                    }
                }

                // 更新原本的任务为已完成
                lastTask.setTaskStatus(FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
                lastTask.setFerryResult("创建时间>=2小时，进行补偿，复制一个任务出来，重新摆渡");
                lastTask.setUpdateTime(new Date());
                updateById(lastTask);

                // 创建补偿任务
                FerryTaskEntity ferryTaskEntity = new FerryTaskEntity();
                ferryTaskEntity.setId(snowflake.snowflakeId());
                ferryTaskEntity.setRegionCode(regionCode);
                // The compensation task reuses the old window unchanged rather than computing a
                // new one.
                ferryTaskEntity.setStartTime(lastTask.getStartTime());
                ferryTaskEntity.setEndTime(lastTask.getEndTime());
                ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.BEGIN_PULL.getCode());
                ferryTaskEntity.setCreateTime(nowTime);
                ferryTaskEntity.setUpdateTime(nowTime);
                // When the package was copied, the task starts at PULL_COMPLETE. Because it
                // already has a requestId and packageUrl, queryPullIsComplete skips it. The
                // "retry_ferry" marker makes queryPullComplete skip the download.
                if(!isNeedRetryPull) {
                    ferryTaskEntity.setRequestId(requestId);
                    ferryTaskEntity.setPackageUrl(lastTask.getPackageUrl());

                    ferryTaskEntity.setPullResult("retry_ferry");
                    ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.PULL_COMPLETE.getCode());
                }
                save(ferryTaskEntity);

                // A copied package needs no new pull request, so the remote service is not called.
                if(!isNeedRetryPull) return;

                // 根据拉取结果更新任务结束时间
                updateEndTimeFromPullResult(ferryTaskEntity);
            }else{
                log.info("最近一次任务的创建时间与当前时间差：{} 毫秒，<2小时，无需补偿", differenceTime);
                // While the latest task is unfinished and younger than two hours, no task is
                // created, so one stuck task holds up its region until compensation.
                return;
            }
        }else{
            log.info("最近一次摆渡任务已完成 || 没有最近一次任务");

            // Used only when the region has no task yet. Otherwise the window starts at the
            // previous task's endTime.
            Date pullDataBeginTime = DateUtil.getMinuteZeroTime(nowTime);
            int after = schedulingConfig.getCreateFerryTask().getTimeInterval();

            long intervalTime = 1 * 3600 * 1000;
            if(lastTask != null){

                // Chaining each window to the previous endTime leaves no gap between windows.
                pullDataBeginTime = lastTask.getEndTime();
                // 查看拉取数据开始时间离当前时间是否相差超过一个小时，超过则拉取时长翻倍
                if(nowTime.getTime() - pullDataBeginTime.getTime() > intervalTime){
                    log.info("最近一次任务的结束时间：{}，当前时间：{}，间隔>1小时，需要翻倍拉取", lastTask.getEndTime(), nowTime);
                    log.info("原本拉取：{}分钟",after);
                    // 扩大时间，去拉取摆渡
                    after = after * 2;
                    log.info("现在拉取：{}分钟",after);
                }
            }
            Date pullDataEndTime = DateUtil.getAfterNumMinuteTime(pullDataBeginTime, after);

            log.info("新的任务拉取数据开始时间：{}，拉取数据开始时间：{}", DateUtil.formatDateTime(pullDataBeginTime), DateUtil.formatDateTime(pullDataEndTime));

            // 如果新的任务的结束时间 >= 当前时间，那么暂时不创建任务，等下次定时任务启动
            if(pullDataEndTime.getTime() >= nowTime.getTime() ){
                log.info("新任务的结束时间 >= 当前时间，无法创建任务，等待下次定时任务启动");
                return;
            }
            log.info("新任务的结束时间 < 当前时间，可以创建新的任务");

            // 创建新的任务
            FerryTaskEntity ferryTaskEntity = new FerryTaskEntity();
            ferryTaskEntity.setId(snowflake.snowflakeId());
            ferryTaskEntity.setRegionCode(regionCode);
            // The start time is shifted back one minute from pullDataBeginTime, so it reaches back
            // past the previous window's end.
            ferryTaskEntity.setStartTime(DateUtil.getBeforeNumMinuteTime(pullDataBeginTime, 1));
            ferryTaskEntity.setEndTime(pullDataEndTime);
            ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.BEGIN_PULL.getCode());
            ferryTaskEntity.setCreateTime(nowTime);
            ferryTaskEntity.setUpdateTime(nowTime);
            save(ferryTaskEntity);

            // 根据拉取结果更新任务结束时间
            updateEndTimeFromPullResult(ferryTaskEntity);
        }
    }

    /**
     * One transaction covers the whole loop. A failure caught for one task does not roll back
     * updates already made for the others.
     */
    @Transactional
    public void queryPullIsComplete(){

        // 查询正在拉取状态的任务
        LambdaQueryChainWrapper<FerryTaskEntity> lqw = lambdaQuery();
        lqw.eq(FerryTaskEntity::getTaskStatus, FerryTaskStatusEnum.BEGIN_PULL.getCode());
        // Tasks that already have a requestId or packageUrl are left out, including compensation
        // copies that start at PULL_COMPLETE.
        lqw.isNull(FerryTaskEntity::getRequestId);
        lqw.isNull(FerryTaskEntity::getPackageUrl);
        lqw.orderByDesc(FerryTaskEntity::getCreateTime);
        List<FerryTaskEntity> list = lqw.list();

        if(CollectionUtil.isNotEmpty(list)){
            for (FerryTaskEntity ferryTaskEntity : list) {
                try {
                    // A null taskStatus means the pull is not ready yet, and the task stays
                    // BEGIN_PULL for the next poll. A null result throws inside the try and is
                    // only logged.
                    FerryTaskPullResult result = retryService.postToBaiduutilServerPullResult(ferryTaskEntity);
                    if(result.getTaskStatus() == null) continue;

                    // 获取到任务并更新
                    FerryTaskEntity ferryTask = getById(result.getId());
                    // Only these two region codes get the "zw" suffix. The package file on disk
                    // keeps the bare requestId, and queryPullComplete bridges the two names by
                    // copying.
                    if("govout-to-govin".equals(ferryTask.getRegionCode()) || "govin-to-govout".equals(ferryTask.getRegionCode())){
                        ferryTask.setRequestId(result.getRequestId().concat("zw"));
                    }else{
                        ferryTask.setRequestId(result.getRequestId());
                    }
                    ferryTask.setPackageUrl(result.getPackageUrl());
                    ferryTask.setPullResult(result.getPullResult());
                    // The status comes straight from the service, which is how a task reaches
                    // PULL_COMPLETE.
                    ferryTask.setTaskStatus(result.getTaskStatus());
                    ferryTask.setUpdateTime(new Date());

                    updateById(ferryTask);

                } catch (Exception e) {
                    // By the query's filter, requestId was null when the row was read, so the
                    // logged requestId shows null.
                    log.error("调用摆渡工具服务查询拉取状态出错，regionCode：{}, requestId：{}，异常：{}", ferryTaskEntity.getRegionCode(), ferryTaskEntity.getRequestId(), e.getMessage(), e);
                }
            }
        }

    }

    public void queryPullComplete(){
        // nowTime is taken once per run, so every task handled in this run shares the same date
        // folder and updateTime.
        Date nowTime = new Date();
        log.info("当前时间戳：{}", nowTime.getTime());

        // 查询正在拉取状态已完成的任务
        LambdaQueryChainWrapper<FerryTaskEntity> lqw = lambdaQuery();
        lqw.eq(FerryTaskEntity::getTaskStatus, FerryTaskStatusEnum.PULL_COMPLETE.getCode());
        lqw.isNotNull(FerryTaskEntity::getRequestId);
        lqw.isNotNull(FerryTaskEntity::getPackageUrl);
        lqw.orderByDesc(FerryTaskEntity::getCreateTime);
        List<FerryTaskEntity> list = lqw.list();

        if(CollectionUtil.isNotEmpty(list)){
            for (FerryTaskEntity ferryTaskEntity : list) {
                // This key is shared with queryPutSendComplete, so one task is handled by only one
                // of them at a time. lock() blocks until the lock is free, and the 900-second
                // lease frees it if the holder dies. No transaction spans the loop, so each update
                // is committed before its lock is released.
                String lockKey = "REDISSON_LOCK_QUERY_FERRY_TASK_STATUS_" + ferryTaskEntity.getId().toString();
                log.info("查询摆渡任务状态-拉取完成， lockKey：{}，取锁中.....", lockKey);
                RLock lock = redissonClient.getLock(lockKey);
                lock.lock(900, TimeUnit.SECONDS);
                log.info("取到锁");

                try {
                    // 加锁后重新查询，其他节点可能已处理完该任务
                    ferryTaskEntity = getById(ferryTaskEntity.getId());
                    if(ferryTaskEntity.getTaskStatus() != FerryTaskStatusEnum.PULL_COMPLETE.getCode()){
                        log.info("任务tasId：{}，已经处理了，跳过", ferryTaskEntity.getId());
                        // continue still runs the finally block, so the lock is released.
                        continue;
                    }
                    boolean isDownloadComplete = false;

                    // 拼接产品的key去下载掉zip包
                    String ferryPackageUrl = ferryTaskEntity.getPackageUrl().
                            concat(File.separator).concat(ferryTaskEntity.getRequestId());
                    String zipPath = ferryPackageUrl.concat(".zip");

                    // Any region code containing "gov", and any retry copy, expects the zip to be
                    // on local disk already, with no download.
                    if(ferryTaskEntity.getRegionCode().contains("gov") || "retry_ferry".equals(ferryTaskEntity.getPullResult())){
                        log.info("不是互联网 || 是重试摆渡，不需要需要下载zip包");
                        isDownloadComplete = true;

                        // 如果是摆渡到政务网的，或者政务网拉取的，摆渡包文件需要增加zw
                        if(zipPath.contains("zw")){
                            log.info("如果是摆渡到政务网的，或者政务网拉取的，摆渡包文件需要增加zw");
                            File file = new File(zipPath.replace("zw", ""));
                            FileUtil.copy(file, new File(zipPath), true);
                        }
                    }else{
                        // 先去下载文件
                        log.info("互联网 && 不是重试摆渡，需要下载zip包");
                        // The object key is the part of zipPath from "baidu/" on, so
                        // "/data/baidu/123.zip" maps to "baidu/123.zip". Without "baidu/", indexOf
                        // gives -1 and substring throws; the catch block logs it and the task
                        // stays PULL_COMPLETE.
                        boolean downloadFileResult = ObsUtil.downloadFile(zipPath, zipPath.substring(zipPath.indexOf("baidu/")));
                        if(downloadFileResult){
                            isDownloadComplete = true;
                        }else{
                            // The status is not changed, so the task is picked up again on the
                            // next run.
                            log.error("下载摆渡包失败");
                        }
                    }

                    // 如果下载结果为成功的才认为下载完成
                    if(isDownloadComplete) {
                        log.info("开始复制文件到目标服务器上");
                        // The target is sendPath/<formatted date>/<requestId>.zip, so the "zw"
                        // suffix carries into the sent file name.
                        String targetFilePath = ferryChannelConfig.getSendPath().concat(File.separator).
                                concat(DateUtil.formatDate(nowTime)).concat(File.separator).
                                concat(ferryTaskEntity.getRequestId()).concat(".zip");
                        copyFileToFerryChannel(zipPath, targetFilePath);

                        // 如果需要等待上一个任务完成再进行摆渡下次任务
                        if(ferrySwitchConfig.getWaitLastTask() != null && ferrySwitchConfig.getWaitLastTask()){
                            log.info("需要等待上个摆渡任务执行完成再继续摆渡下一个任务，任务状态改为：{}", FerryTaskStatusEnum.PUT_SEND_COMPLETE.getDefaultMessage());
                            // PUT_SEND_COMPLETE is not FERRY_TASK_COMPLETE, so createFerryTask
                            // makes no new task for the region until this one completes or is two
                            // hours old.
                            ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.PUT_SEND_COMPLETE.getCode());
                        }else{
                            log.info("不需要等待上个摆渡任务执行完成再继续摆渡下一个任务，任务状态改为：{}", FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getDefaultMessage());
                            ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
                        }
                        ferryTaskEntity.setUpdateTime(nowTime);
                        updateById(ferryTaskEntity);

                        log.info("复制文件结束");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("查询摆渡任务状态-拉取完成任务异常，{}", e.getMessage(), e);
                } finally {
                    // After the 900-second lease expires, this thread no longer holds the lock,
                    // and Redisson's unlock would throw IllegalMonitorStateException.
                    if(lock.isHeldByCurrentThread()){
                        lock.unlock();
                    }
                    log.info("查询摆渡任务状态-拉取完成任务，lockKey：{}，解锁", lockKey);
                }
            }
        }else {
            log.info("没有拉取完成的任务");
        }
    }

    /**
     * 根据摆渡任务，更新结束时间为服务器时间为结束时间
     * @param ferryTaskEntity 需要更新结束时间的摆渡任务
     */
    private void updateEndTimeFromPullResult(FerryTaskEntity ferryTaskEntity){
        // The pull request goes through RetryService. A null response leaves the endTime computed
        // by the caller in place.
        ChangeLogsRequestDto changeLogsRequestDto = retryService.postToBaiduutilServerPull(ferryTaskEntity);
        if(changeLogsRequestDto != null){
            // The server's end time replaces the computed one, so the next window in
            // createFerryTask begins from the server's value.
            ferryTaskEntity.setEndTime(changeLogsRequestDto.getEndTime());
            ferryTaskEntity.setPullResult("根据摆渡任务，更新服务器时间为结束时间");
            updateById(ferryTaskEntity);
            log.info("根据摆渡任务，更新结束时间，ferryTaskEntity：{}", ferryTaskEntity);
        }
    }

}
