/*
 * Drives each ferry task row through a status lifecycle: creating a task with a data time window
 * and a pull request, polling the pull result, downloading and unzipping the package, scanning its
 * files into detail rows plus a JSON info file, sending that file, recording callbacks, and
 * marking the task complete. Most steps select tasks by the status the previous step left, so they
 * only work in that order. Redisson locks serialise work on a task across instances, with one
 * shared key for file initialisation. Tasks whose packages are late or missing are replaced by a
 * copy, or pulled again.
 */
package com.synefen.ferry.service;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.synefen.ferry.common.CommonConstant;
import com.synefen.ferry.common.emus.FerryTaskFileStatusEnum;
import com.synefen.ferry.common.emus.FerryTaskStatusEnum;
import com.synefen.ferry.common.utils.DateUtil;
import com.synefen.ferry.common.utils.FileUtils;
import com.synefen.ferry.common.utils.IdGeneratorSnowflake;
import com.synefen.ferry.common.utils.ObsUtil;
import com.synefen.ferry.configs.BaiduutilServerConfig;
import com.synefen.ferry.configs.FerryChannelConfig;
import com.synefen.ferry.configs.SchedulingConfig;
import com.synefen.ferry.dao.mapper.FerryTaskMapper;
import com.synefen.ferry.dtos.FerryDto;
import com.synefen.ferry.dtos.FerryFileCallbackDto;
import com.synefen.ferry.dtos.FerryTaskInfoDto;
import com.synefen.ferry.dtos.baiduutil.FerryTaskPullResult;
import com.synefen.ferry.entity.FerryTaskEntity;
import com.synefen.ferry.entity.FerryTaskFileEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Extends MyBatis-Plus ServiceImpl, so lambdaQuery, getById, save and updateById all read and
 * write the ferry task table through FerryTaskMapper.
 */
@Service
public class FerryTaskService extends ServiceImpl<FerryTaskMapper, FerryTaskEntity> {

    private static final Logger log =  LoggerFactory.getLogger(FerryTaskService.class);

    /**
     * Supplies the configured window length in minutes for new tasks and the scan interval used by
     * queryOneHourNotCompleteList.
     */
    @Autowired
    private SchedulingConfig schedulingConfig;

    /**
     * Sends the pull request for a BEGIN_PULL task and later asks for that pull's result.
     */
    @Autowired
    private RetryService retryService;

    /**
     * Owns the detail file rows: creates one per scanned file, lists and counts them by task, and
     * starts sending the info file.
     */
    @Autowired
    private FerryTaskFileService ferryTaskFileService;

    /**
     * Source of task ids and of fresh requestIds for copied packages.
     */
    @Autowired
    private IdGeneratorSnowflake snowflake;

    @Autowired
    private RedissonClient redissonClient;

    /**
     * Only the value "out-prod" makes queryPullComplete download packages.
     */
    @Value("${spring.profiles.active}")
    private String activeProfile;

    /**
     * Gives the download URL prefix to which a task's requestId is appended.
     */
    @Autowired
    private BaiduutilServerConfig baiduutilServerConfig;

    /**
     * Gives the send folder, whether the channel is local, and the scp port, user and host.
     */
    @Autowired
    private FerryChannelConfig ferryChannelConfig;

    /**
     * 创建摆渡任务
     * */
    @Transactional
    public void createFerryTask(String regionCode){
        // Takes one of three paths from this region's newest task: replace it if it is unfinished
        // and old enough, re-pull if it ended with no zip to download, or else open the next time
        // window. It runs as one transaction, so closing the old task and inserting its
        // replacement commit together.
        log.info("开始创建摆渡任务，regionCode：{}", regionCode);
        final Date nowTime = new Date();
        // 查询上一次任务
        LambdaQueryChainWrapper<FerryTaskEntity> lqw = this.lambdaQuery();
        // Only this region's tasks are read, newest by creation time; the raw "limit 1" makes the
        // list hold zero or one row.
        lqw.eq(FerryTaskEntity::getRegionCode, regionCode);
        lqw.orderByDesc(FerryTaskEntity::getCreateTime);
        lqw.last("limit 1");
        List<FerryTaskEntity> list = lqw.list();
        FerryTaskEntity lastTask = CollectionUtil.isNotEmpty(list) ? list.get(0) : null;
        //是否有最近一次的任务
        log.info((lastTask == null) ? "没有最近一次任务": "最近一次的任务数据为："+ JSONObject.toJSONString(lastTask));
        // 上次有任务且任务未结束
        if(lastTask != null && lastTask.getTaskStatus() != FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode()){
            // An unfinished task is only replaced once it has waited long enough; until then each
            // run leaves it alone.
            log.info("最近一次摆渡任务未完成");
            //两个小时补偿时间
            int intervalHour = 2;
            // 上次任务是摆渡明细文件结束，等待时间为3个小时
            if(lastTask.getTaskStatus() == FerryTaskStatusEnum.FERRY_DETAIL_FILE_COMPLETE.getCode()){
                log.info("最近一次摆渡任务是摆渡明细文件结束，修改等待时间为3个小时");
                intervalHour = 3;
            }
            // With intervalHour 2 this is 1000*60*60*2 = 7,200,000 ms; with 3 it is 10,800,000 ms,
            // well inside int range.
            long intervalTime = 1000 * 60 * 60 * intervalHour;
            // Age is counted from creation time, not update time, so a task that keeps advancing
            // is still replaced once it is old enough.
            long differenceTime = nowTime.getTime() - lastTask.getCreateTime().getTime();

            // Example: created 10:00, status not FERRY_DETAIL_FILE_COMPLETE, now 12:05 gives
            // 7,500,000 ms >= 7,200,000, so it is replaced; at 11:59 nothing happens this run.
            if(differenceTime >= intervalTime){
                log.info("最近一次任务的创建时间>=2小时，进行补偿，复制一个任务出来，重新摆渡");

                // Stays empty when the package is pulled again, because the new task then never
                // gets a requestId.
                String requestId = "";
                boolean isNeedRetryPull = false;
                // A task stuck in BEGIN_PULL has no package yet, and a task whose zip is not under
                // packageUrl/requestId (its download failed) has none here, so both are pulled
                // again. Otherwise the zip is copied rather than pulled.
                if(lastTask.getTaskStatus() == FerryTaskStatusEnum.BEGIN_PULL.getCode()
                        || !FileUtil.exist(lastTask.getPackageUrl() + File.separator + lastTask.getRequestId() + ".zip")){
                    log.info("最近一次任务的状态是：{}，或摆渡包不存在，所以需要重新拉取", lastTask.getTaskStatus());
                    isNeedRetryPull = true;
                }else {
                    log.info("最近一次任务的状态是：{}，不用需要重新拉取，直接复制摆渡包即可", lastTask.getTaskStatus());
                    // The copy is stored next to the old zip under a new snowflake requestId,
                    // because every later step derives its paths from packageUrl and requestId.
                    requestId = "" + snowflake.snowflakeId();
                    // 原始的zip包名称
                    String oldZip = lastTask.getPackageUrl().concat(File.separator).concat(lastTask.getRequestId()).concat(".zip");
                    // 新的zip包名称
                    String newZip = lastTask.getPackageUrl().concat(File.separator).concat(requestId).concat(".zip");
                    // 拷贝
                    FileUtil.copy(oldZip, newZip, true);
                    log.info("文件复制完成，oldZip：{}, newZip：{}", oldZip, newZip);
                }
                // 同时将上次任务设置为完成
                lastTask.setTaskStatus(FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
                // Closing the old row as complete stops it from being the unfinished newest task,
                // so the next run does not replace it again.
                lastTask.setFerryResult("创建时间>=2小时，进行补偿，复制一个任务出来，重新摆渡");
                lastTask.setUpdateTime(new Date());
                this.updateById(lastTask);

                // 创建新任务
                FerryTaskEntity ferryTaskEntity = new FerryTaskEntity();
                // The replacement keeps the old start and end times, so the same data range is
                // ferried again rather than a new one.
                ferryTaskEntity.setId(snowflake.snowflakeId());
                ferryTaskEntity.setRegionCode(regionCode);
                ferryTaskEntity.setStartTime(lastTask.getStartTime());
                ferryTaskEntity.setEndTime(lastTask.getEndTime());
                ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.BEGIN_PULL.getCode());
                ferryTaskEntity.setCreateTime(nowTime);
                ferryTaskEntity.setUpdateTime(nowTime);
                // A copied package starts at PULL_COMPLETE with pullResult "retry_ferry";
                // queryPullComplete then skips the download and unzips the copy instead.
                if(!isNeedRetryPull){
                    ferryTaskEntity.setRequestId(requestId);
                    ferryTaskEntity.setPackageUrl(lastTask.getPackageUrl());
                    ferryTaskEntity.setPullResult("retry_ferry");
                    ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.PULL_COMPLETE.getCode());
                }
                // When pulling again the row is saved with no requestId or packageUrl, which is
                // what queryPullIsComplete looks for.
                this.save(ferryTaskEntity);

                // 需要重新拉取时，调用pull接口
                if(isNeedRetryPull){
                    retryService.postToBaiduutilServerPull(ferryTaskEntity);
                }

            }else{
                log.info("最近一次任务的创建时间与当前时间差：{} 毫秒，<{}小时，无需补偿", differenceTime, intervalHour);
            }
        }else if(lastTask != null && lastTask.getTaskStatus() == FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode() && (lastTask.getPullResult() != null && lastTask.getPullResult().equals("拉取服务无zip包下载")) && StringUtils.isBlank(lastTask.getFerryResult())){
            //最近一次任务，无zip包下载，重新摆渡
            log.info("最近一次任务无zip包下载，重新摆渡");
            // Reached when the newest task is complete, its pullResult is exactly the no-zip text
            // and its ferryResult is blank. The new task is given a ferryResult, so if it later
            // ends the same way while keeping that text, the next run opens a new window instead
            // of retrying again.
            FerryTaskEntity ferryTaskEntity = new FerryTaskEntity();
            ferryTaskEntity.setId(snowflake.snowflakeId());
            ferryTaskEntity.setRegionCode(regionCode);
            ferryTaskEntity.setStartTime(lastTask.getStartTime());
            ferryTaskEntity.setEndTime(lastTask.getEndTime());
            ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.BEGIN_PULL.getCode());
            ferryTaskEntity.setFerryResult("最近一次任务无zip包下载，重新摆渡");
            ferryTaskEntity.setCreateTime(nowTime);
            ferryTaskEntity.setUpdateTime(nowTime);
            this.save(ferryTaskEntity);
            retryService.postToBaiduutilServerPull(ferryTaskEntity);
        }
        else{

            // 摆渡任务已完成 || 没有最近一次任务
            log.info("最近一次摆渡任务已完成 || 没有最近一次任务");

            // Used only when the region has no earlier task; otherwise it is replaced by the last
            // task's end time, so the windows follow each other with no gap.
            Date pullDataBeginTime = DateUtil.getMinuteZeroTime(nowTime);
            // 任务允许的时间间隔（分钟）
            int after = schedulingConfig.getCreateFerryTask().getTimeInterval();
            //间隔时间
            long intervalTime = 1000 * 60 * 60;
            // The last task's end time becomes the new start even when there is no gap.
            if(lastTask != null){
                // 上一次任务的结束时间为拉取数据的开始时间
                pullDataBeginTime = lastTask.getEndTime();
                // 上次任务结束时间距离当前时间大于1个小时，拉取时长翻倍
                if(nowTime.getTime() - pullDataBeginTime.getTime() > intervalTime){
                    // Example: with 30 configured minutes, last end 09:00 and now 10:30, the gap
                    // of 5,400,000 ms exceeds 3,600,000, so the window becomes 09:00 to 10:00.
                    log.info("最近一次任务的结束时间：{}，当前时间：{}，间隔>1小时，需要翻倍拉取", lastTask.getEndTime(), nowTime);
                    log.info("原本拉取：{}分钟", after);
                    // The length doubles at most once per run whatever the gap, so a long backlog
                    // is caught up over several runs.
                    after = after * 2;
                    log.info("现在拉取：{}分钟", after);
                }
            }
            // The end is the start plus the chosen number of minutes.
            Date pullDataEndTime = DateUtil.getAfterNumMinuteTime(pullDataBeginTime, after);
            log.info("新的任务拉取数据开始时间：{}，拉取数据开始时间：{}", DateUtil.formatDateTime(pullDataBeginTime), DateUtil.formatDateTime(pullDataEndTime));
            //拉取数据的结束时间未早于当前时间，则不创建任务
            if(pullDataEndTime.getTime() >= nowTime.getTime()){
                // Example: a window ending 10:30 checked at 10:20 creates nothing; the next run
                // retries with the same start.
                log.info("新任务的结束时间 >= 当前时间，无法创建任务，等待下次定时任务启动");
            }else{
                log.info("新任务的结束时间 < 当前时间，可以创建新的任务");
                // 记录拉取任务请求参数
                FerryTaskEntity ferryTaskEntity = new FerryTaskEntity();
                // The new task starts at BEGIN_PULL with no requestId or packageUrl, so
                // queryPullIsComplete will poll it.
                ferryTaskEntity.setId(snowflake.snowflakeId());
                ferryTaskEntity.setRegionCode(regionCode);
                ferryTaskEntity.setStartTime(pullDataBeginTime);
                ferryTaskEntity.setEndTime(pullDataEndTime);
                ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.BEGIN_PULL.getCode());
                ferryTaskEntity.setCreateTime(nowTime);
                ferryTaskEntity.setUpdateTime(nowTime);
                this.save(ferryTaskEntity);

                // 创建任务后，调用pull接口
                retryService.postToBaiduutilServerPull(ferryTaskEntity);
            }
        }

    }


    /**
     * 查询拉取状态
     * */
    @Transactional
    public void queryPullIsComplete(){
        // Polls only tasks that were sent a pull request but have no requestId or packageUrl yet;
        // copied-package tasks already have both and are skipped.
        final Date nowTime = new Date();
        LambdaQueryChainWrapper<FerryTaskEntity> lqw = this.lambdaQuery();
        lqw.eq(FerryTaskEntity::getTaskStatus, FerryTaskStatusEnum.BEGIN_PULL.getCode());
        lqw.isNull(FerryTaskEntity::getRequestId);
        lqw.isNull(FerryTaskEntity::getPackageUrl);
        lqw.orderByDesc(FerryTaskEntity::getCreateTime);
        List<FerryTaskEntity> list = lqw.list();
        if(CollectionUtil.isNotEmpty(list)){
            for (FerryTaskEntity ferryTaskEntity : list) {
                // A null result, or one without a taskStatus, leaves the row untouched so the next
                // poll asks again.
                FerryTaskPullResult result = retryService.postToBaiduutilServerPullResult(ferryTaskEntity);
                //查询到结果对result非空处理，
                if(result != null && result.getTaskStatus() != null){
                    // The row is reloaded by the id carried in the result. Its new status may be
                    // PULL_COMPLETE, which moves it to queryPullComplete, or complete with the
                    // no-zip pullResult that createFerryTask retries.
                    FerryTaskEntity ferryTask = this.getById(result.getId());
                    ferryTask.setRequestId(result.getRequestId());
                    ferryTask.setPackageUrl(result.getPackageUrl());
                    ferryTask.setPullResult(result.getPullResult());
                    ferryTask.setTaskStatus(result.getTaskStatus());
                    ferryTask.setUpdateTime(nowTime);
                    this.updateById(ferryTask);
                }
            }
        }else{
            log.info("没有最近一次开始拉取的任务");
        }
    }

    /**
     * 查询拉取完成的任务，下载并解压摆渡包
     * */
    public List<Long> queryPullComplete(){
        // Returns the ids whose package folder is ready. No status is changed here, so a task
        // stays PULL_COMPLETE and is picked again on every run until initFileInfo moves it on.
        List<Long> canInitTaskIdList = new ArrayList<>();
        final Date nowTime = new Date();
        log.info("当前时间戳：{}", nowTime.getTime());
        LambdaQueryChainWrapper<FerryTaskEntity> lqw = this.lambdaQuery();
        lqw.eq(FerryTaskEntity::getTaskStatus, FerryTaskStatusEnum.PULL_COMPLETE.getCode());
        lqw.isNotNull(FerryTaskEntity::getRequestId);
        lqw.isNotNull(FerryTaskEntity::getPackageUrl);
        lqw.orderByDesc(FerryTaskEntity::getCreateTime);
        List<FerryTaskEntity> list = lqw.list();
        if(CollectionUtil.isNotEmpty(list)){
            for (FerryTaskEntity ferryTaskEntity : list) {
                // One lock per task, held (and renewed) until the download and unzip end, so
                // concurrent runs do not download or unzip the same package twice.
                String lockKey = "REDISSON_LOCK_QUERY_FERRY_TASK_STATUS_" + ferryTaskEntity.getId().toString();
                log.info("查询摆渡任务状态任务， lockKey：{}，取锁中.....", lockKey);
                // 加锁
                RLock lock = redissonClient.getLock(lockKey);
                lock.lock();
                log.info("取到锁");
                try {
                    //初始化成功标志
                    boolean unzipResult = true;
                    // packageUrl/requestId is both the unzip folder and, with ".zip" added, the
                    // archive path.
                    String ferryPackageUrl = ferryTaskEntity.getPackageUrl().concat(File.separator).concat(ferryTaskEntity.getRequestId());
                    String zipPath = ferryPackageUrl.concat(".zip");
                    log.info("activeProfile：{}，pullResult：{}", activeProfile, ferryTaskEntity.getPullResult());

                    // In any other profile nothing is downloaded or unzipped for a pulled task and
                    // its id is still returned, so its package folder must already be present.
                    if("out-prod".equals(activeProfile) && !"retry_ferry".equals(ferryTaskEntity.getPullResult())){
                        log.info("北京政务外网 && 不是重试摆渡，需要下载zip包");
                        log.info("regionCode：{}", ferryTaskEntity.getRegionCode());
                        //是否下载成功标志
                        boolean downloadFileResult = false;
                        //下载次数，在不成功的时候可以有10次机会，也就是20分钟的时间
                        int downloadCount = 0;
                        // A regionCode containing "gov" downloads over HTTP by requestId; any
                        // other region downloads from OBS.
                        if(ferryTaskEntity.getRegionCode().contains("gov")){
                            //政务外网下载文件标志 && 下载次数小于10
                            while(!downloadFileResult && downloadCount < 10){
                                //根据requestId换url
                                String fileUrl = baiduutilServerConfig.getRequestApi(true).getPullDownloadResultUrl().concat(ferryTaskEntity.getRequestId());
                                // Up to 10 attempts with a 2 minute pause after each failure: 10
                                // failures sleep 10 x 120 s = 20 minutes, all while this task's
                                // lock is held and later tasks in the list wait.
                                downloadFileResult = FileUtils.downloadByUrl(fileUrl, zipPath);
                                downloadCount++;
                                log.info("第{}次下载政务外网摆渡包，下载：{}", downloadCount, downloadFileResult);
                                //下载失败等待两分钟
                                if(!downloadFileResult){
                                    log.info("下载失败，等待2分钟");
                                    try {
                                        Thread.sleep(120000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        // 线程被中断（如程序停止）时不再重试，任务留待下次
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                            }
                        }else{
                            //OBS下载文件标志 && 下载次数小于10
                            while(!downloadFileResult  && downloadCount < 10){
                                // The object key is zipPath from its first "baidu/" onward, so
                                // zipPath must contain that segment.
                                downloadFileResult = ObsUtil.downloadFile(zipPath, zipPath.substring(zipPath.indexOf("baidu/")));
                                downloadCount++;
                                log.info("第{}次下载OBS，下载：{}", downloadCount, downloadFileResult);
                                //下载失败等待两分钟
                                if(!downloadFileResult){
                                    log.info("下载失败，等待2分钟");
                                    try {
                                        Thread.sleep(120000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        // 线程被中断（如程序停止）时不再重试，任务留待下次
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                            }
                        }
                        if(downloadFileResult){
                            File zipFile = new File(zipPath);
                            if(!zipFile.exists()){
                                log.error("zip文件不存在");
                                unzipResult = false;
                            }
                            // ZipUtil.unzip(File) extracts into a folder named after the zip
                            // without its extension, beside it, which gives the
                            // packageUrl/requestId folder initFileInfo scans.
                            File unzip = ZipUtil.unzip(zipFile);
                            if(!unzip.exists()){
                                log.error("zip解压失败");
                                unzipResult = false;
                            }
                            log.info("解压结束");
                        }else{
                            //超过10次未下载成功，标志位解压失败，并记录
                            unzipResult = false;
                            log.error("下载摆渡包失败");
                        }
                    } else {
                        log.info("不是北京政务外网 || 是重试摆渡，不需要下载zip包");
                    }
                    //如果是重试摆渡，需要解压
                    if ("retry_ferry".equals(ferryTaskEntity.getPullResult())) {
                        log.info("是重试摆渡，需要解压zip包");
                        File zipFile = new File(zipPath);
                        if (!zipFile.exists()) {
                            log.error("zip文件不存在");
                            unzipResult = false;
                        }
                        File unzip = ZipUtil.unzip(zipFile);
                        if (!unzip.exists()) {
                            log.error("zip解压失败");
                            unzipResult = false;
                        }
                        log.info("解压结束");
                    }
                    // Only tasks without a missing file, failed unzip or failed download are
                    // handed on to initialisation.
                    if (unzipResult) {
                        canInitTaskIdList.add(ferryTaskEntity.getId());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // A failing task is left out of the result and the loop goes on to the next
                    // task after the lock is released.
                    log.error("查询摆渡任务状态任务异常，{}", e.getMessage(), e);
                }finally {
                    if(lock.isHeldByCurrentThread()){
                        lock.unlock();
                    }
                    log.info("查询摆渡任务状态任务，lockKey：{}，解锁", lockKey);
                }
            }
        }else{
            log.info("没有最近一次拉取完成的任务");
        }
        return canInitTaskIdList;
    }

    /**
     * 初始化文件列表
     * */
    @Transactional
    public void initFileInfo(Long taskId){
        // Each call takes a task id, usually one returned by queryPullComplete.
        final Date nowTime = new Date();
        log.info("当前时间戳：{}", nowTime.getTime());
        // One key for all tasks, so only one task is initialised at a time across instances; the
        // 900 s lease frees the lock if its holder dies.
        String lockKey = "REDISSON_LOCK_FERRY_TASK_FILE_INIT";
        log.info("初始化文件列表， lockKey：{}，取锁中.....", lockKey);
        // 加锁
        RLock lock = redissonClient.getLock(lockKey);
        lock.lock(900L, TimeUnit.SECONDS);
        log.info("取到锁");
        // Exceptions are caught inside this @Transactional method and roll back the rows already
        // written, so a failed task is initialised afresh on the next run.
        try {
            log.info("初始化文件列表，taskId：{}", taskId);
            FerryTaskEntity ferryTaskEntity = this.getById(taskId);
            // 只初始化拉取完成的任务，已初始化的任务不再重复生成文件
            if(ferryTaskEntity.getTaskStatus() != FerryTaskStatusEnum.PULL_COMPLETE.getCode()){
                // This status check makes repeated calls with the same id do nothing: after
                // success the status is CREATE_TASK_FILE_COMPLETE.
                log.info("初始化文件列表，taskId：{}，任务状态：{}，不需要初始化", taskId, ferryTaskEntity.getTaskStatus());
                // Returning inside try still runs finally, which releases the lock.
                return;
            }
            String ferryPackageUrl = ferryTaskEntity.getPackageUrl().concat(File.separator).concat(ferryTaskEntity.getRequestId());
            //遍历目录，包括子文件夹下的文件内容
            List<File> fileList = FileUtil.loopFiles(ferryPackageUrl);
            // If no files are found the status stays PULL_COMPLETE, so the task is returned and
            // tried again on later runs.
            if(CollectionUtil.isNotEmpty(fileList)){
                // 文件初始化
                log.info("开始初始化文件，初始文件总数：{}", fileList.size());
                for (File file : fileList) {
                    // 去除隐藏文件
                    if(file.isHidden()) {

                        // Hidden files get no detail row and are not listed in the info file.
                        continue;
                    }
                    // 扫描明细文件
                    ferryTaskFileService.createFerryTaskFile(ferryTaskEntity, file);
                }
                // 修改扫描文件完成
                ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.SCAN_FILE_COMPLETE.getCode());
                // SCAN_FILE_COMPLETE is only set in memory, never saved on its own, but it is the
                // status serialised into the info file written next.
                log.info("初始化文件结束");
                // 生成任务信息文件
                this.createFerryTaskInfoFile(ferryTaskEntity);
                // 任务和任务明细文件全部初始化成功，修改任务状态
                ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.CREATE_TASK_FILE_COMPLETE.getCode());
                // The final status and update time are saved in one update after the info file
                // exists.
                ferryTaskEntity.setUpdateTime(nowTime);
                this.updateById(ferryTaskEntity);
            }else{
                log.info("初始化文件列表，taskId：{}，不存在文件列表", taskId);
            }
            log.info("初始化文件列表，taskId：{}，完成", taskId);
        }catch (Exception e){
            e.printStackTrace();
            log.error("初始化文件列表，{}", e.getMessage(), e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }finally {
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            log.info("初始化文件列表，lockKey：{}，解锁", lockKey);
        }
    }

    /**
     * 生成任务信息文件
     * */
    private void createFerryTaskInfoFile(FerryTaskEntity ferryTaskEntity){
        // The info file sits inside the unzipped package folder and is named with the constant
        // prefix, the task id and ".ferry".
        log.info("开始生成摆渡任务信息文件");
        String fileName = ferryTaskEntity.getPackageUrl().concat(File.separator).
                concat(ferryTaskEntity.getRequestId()).
                concat(File.separator).
                concat(CommonConstant.FERRY_TASK_FILE_PREFIX).
                concat(ferryTaskEntity.getId().toString()).
                concat(".ferry");

        File infoFile = new File(fileName);
        // The info file's own detail row is created before the rows are listed, so the list and
        // the logged count include it.
        ferryTaskFileService.createFerryTaskFile(ferryTaskEntity, infoFile);
        List<FerryTaskFileEntity> ferryTaskFileEntityList = ferryTaskFileService.queryByTaskId(ferryTaskEntity.getId());

        // The JSON holds the task row and every detail row of this task.
        FerryTaskInfoDto dto = new FerryTaskInfoDto();
        dto.setFerryTaskEntity(ferryTaskEntity);
        dto.setFerryTaskFileEntityList(ferryTaskFileEntityList);
        // This writes the file anew, so a file left by an earlier attempt is replaced.
        FileUtil.writeUtf8String(JSONObject.toJSONString(dto), infoFile);
        log.info("生成摆渡任务信息文件结束，初始后，文件总数：{}", ferryTaskFileEntityList.size());
    }


    /**
     * 发送摆渡任务信息文件
     * */
    public void sendFerryTaskFile(){
        // Picks every task whose files and info file are ready, newest first.
        LambdaQueryChainWrapper<FerryTaskEntity> lqw = this.lambdaQuery();
        lqw.eq(FerryTaskEntity::getTaskStatus, FerryTaskStatusEnum.CREATE_TASK_FILE_COMPLETE.getCode());
        lqw.orderByDesc(FerryTaskEntity::getCreateTime);
        List<FerryTaskEntity> list = lqw.list();
        if(CollectionUtil.isNotEmpty(list)){
            for (FerryTaskEntity ferryTaskEntity : list) {
                String lockKey = "REDISSON_LOCK_SEND_FERRY_TASK_FILE_" + ferryTaskEntity.getId().toString();
                log.info("调用边界服务执行摆渡任务信息文件， lockKey：{}，取锁中.....", lockKey);
                // 加锁
                RLock lock = redissonClient.getLock(lockKey);
                // The 300 s lease frees the lock if the holder dies partway.
                lock.lock(300, TimeUnit.SECONDS);
                log.info("取到锁");
                try {
                    log.info("开始摆渡任务信息文件");
                    // The status moves to FERRY_TASK_FILE_BEGIN only after this returns; if it
                    // throws, the status is unchanged and the next run sends again.
                    ferryTaskFileService.ferryTaskFile(ferryTaskEntity.getId());
                    // 修改状态
                    ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.FERRY_TASK_FILE_BEGIN.getCode());
                    ferryTaskEntity.setUpdateTime(new Date());
                    // Updates the row as read before the lock was taken.
                    this.updateById(ferryTaskEntity);
                    log.info("开始摆渡任务信息文件结束");
                }catch (Exception e){
                    e.printStackTrace();
                    log.error("调用边界服务执行摆渡任务信息文件异常，{}", e.getMessage(), e);
                }finally {
                    if(lock.isHeldByCurrentThread()){
                        lock.unlock();
                    }
                    log.info("调用边界服务执行摆渡任务信息文件，lockKey：{}，解锁", lockKey);
                }
            }
        }else{
            log.info("没有最近一次生成任务文件完成的任务");
        }
    }


    /**
     * 更新摆渡任务信息文件摆渡结果
     * */
    @Transactional
    public Long updateFerryTaskFileResult(FerryFileCallbackDto callbackDto){
        // Handles the callback for the info file: it records the file result and moves the task
        // on.
        final Date nowTime = new Date();
        FerryTaskFileEntity fileEntity = ferryTaskFileService.getById(callbackDto.getFileId());

        log.info("摆渡任务文件数据为：" + JSONObject.toJSONString(fileEntity));

        FerryTaskEntity ferryTaskEntity = this.getById(fileEntity.getTaskId());
        log.info("摆渡任务数据为：" + JSONObject.toJSONString(ferryTaskEntity));
        // 只有任务正在摆渡任务信息文件的时候，摆渡文件结果才可以更改
        if(ferryTaskEntity.getTaskStatus() == FerryTaskStatusEnum.FERRY_TASK_FILE_BEGIN.getCode()){
            // Only a task at FERRY_TASK_FILE_BEGIN accepts the result, and it moves to
            // FERRY_TASK_FILE_COMPLETE whatever fileStatus the callback reports.
            log.info("修改摆渡任务文件结果");
            fileEntity.setFileStatus(callbackDto.getFileStatus());
            fileEntity.setFerryResult(callbackDto.getFerryResult());
            fileEntity.setUpdateTime(nowTime);
            ferryTaskFileService.updateById(fileEntity);

            // 修改任务状态
            log.info("修改任务状态：{}", FerryTaskStatusEnum.FERRY_TASK_FILE_COMPLETE.getCode());
            ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.FERRY_TASK_FILE_COMPLETE.getCode());
            ferryTaskEntity.setUpdateTime(nowTime);
            this.updateById(ferryTaskEntity);
            // The id tells the caller the task moved on; null means the callback was ignored.
            return ferryTaskEntity.getId();
        }else{
            log.info("摆渡任务状态不可以修改");
            return null;
        }
    }

    /**
     * 开始摆渡任务明细文件
     * */
    @Transactional
    public void sendFerryDetailFile(Long taskId){
        // An unknown id does nothing; any existing task is set to FERRY_DETAIL_FILE_BEGIN whatever
        // its current status.
        FerryTaskEntity ferryTaskEntity = this.getById(taskId);
        if(ferryTaskEntity != null){
            log.info("开始摆渡任务明细文件");
            ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.FERRY_DETAIL_FILE_BEGIN.getCode());
            ferryTaskEntity.setUpdateTime(new Date());
            this.updateById(ferryTaskEntity);
            log.info("开始摆渡任务明细文件结束");
        }
    }

    /**
     * 更新摆渡明细文件摆渡结果
     * */
    @Transactional
    public Long updateFerryDetailFileResult(FerryFileCallbackDto callbackDto){
        // Records the callback for one detail file; null means the file id is unknown.
        FerryTaskFileEntity fileEntity = ferryTaskFileService.getById(callbackDto.getFileId());
        log.info(fileEntity == null ? "摆渡明细文件不存在" : "摆渡明细文件数据为：" + JSONObject.toJSONString(fileEntity));
        if (fileEntity == null) {
            return null;
        }
        // 摆渡明细文件状态是可以修改的
        if(fileEntity.getFileStatus() == FerryTaskFileStatusEnum.PULL_COMPLETE.getCode() || fileEntity.getFileStatus() == FerryTaskFileStatusEnum.FERRY_BEGIN.getCode()){
            // Only files at PULL_COMPLETE or FERRY_BEGIN take a result, so a later callback for an
            // answered file is ignored, yet the task id is still returned.
            log.info("摆渡明细文件状态可以修改");
            // 修改明细摆渡结果
            fileEntity.setFileStatus(callbackDto.getFileStatus());
            fileEntity.setFerryResult(callbackDto.getFerryResult());
            fileEntity.setUpdateTime(new Date());
            ferryTaskFileService.updateById(fileEntity);
        }else{
            log.info("摆渡明细文件状态不可以修改");
        }
        // Returned in both cases so the caller can check whether the task is finished.
        return fileEntity.getTaskId();
    }


    /**
     * 根据任务id，查看还有没有未摆渡完成的明细文件
     * 如果没有，将任务状态修改为：摆渡明细文件结束 FERRY_DETAIL_FILE_COMPLETE
     * */
    @Transactional
    public void updateFerryDetailFileComplete(Long taskId){
        // 查询该任务下，还有没有未摆渡完成的明细任务
        long nullFerryResultCount = ferryTaskFileService.countNullFerryResultByTaskId(taskId);
        // Files still without a ferryResult count as unfinished; a callback carrying no
        // ferryResult leaves its file counted.
        log.info("查询还有多少个明细文件未摆渡完成，taskId：{}，nullFerryResultCount：{}", taskId, nullFerryResultCount);
        // Example: 3 files with 2 answered gives a count of 1 and nothing changes; the last
        // callback brings it to 0.
        if(nullFerryResultCount == 0) {
            log.info("摆渡明细文件都完成了，修改任务状态");
            FerryTaskEntity ferryTaskEntity = this.getById(taskId);
            log.info("当前任务状态，taskStatus：{}", ferryTaskEntity.getTaskStatus());
            // 摆渡明细文件结束
            if(ferryTaskEntity.getTaskStatus() == FerryTaskStatusEnum.FERRY_DETAIL_FILE_BEGIN.getCode()){
                // Only a task at FERRY_DETAIL_FILE_BEGIN moves, so a task already further on is
                // never moved back; createFerryTask waits 3 hours before replacing a task at this
                // status.
                ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.FERRY_DETAIL_FILE_COMPLETE.getCode());
                ferryTaskEntity.setUpdateTime(new Date());

                this.updateById(ferryTaskEntity);
            }
        }
    }




    /**
     * 修改摆渡任务完成
     * */
    @Transactional
    public void updateFerryTaskComplete(FerryDto ferryDto){
        // A null or non-numeric ferryTaskId throws here, before the lock is taken.
        long taskId = Long.parseLong(ferryDto.getFerryTaskId());
        log.info("修改摆渡任务完成，taskId：{}", taskId);
        String lockKey = "REDISSON_LOCK_UPDATE_FERRY_TASK_STATUS_" + taskId;
        log.info("修改任务状态为：摆渡明细文件结束， lockKey：{}，取锁中.....", lockKey);
        // 加锁
        RLock lock = redissonClient.getLock(lockKey);
        lock.lock(300, TimeUnit.SECONDS);
        log.info("取到锁");
        try {
            // The task is marked complete with the sender's result whatever its current status; an
            // unknown id does nothing.
            FerryTaskEntity ferryTaskEntity = this.getById(taskId);
            if(ferryTaskEntity != null){
                log.info("当前任务状态，taskStatus：{}", ferryTaskEntity.getTaskStatus());
                ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
                ferryTaskEntity.setFerryResult(ferryDto.getFerryTaskResult());
                ferryTaskEntity.setUpdateTime(new Date());
                this.updateById(ferryTaskEntity);
            }
        }catch (Exception e){
            e.printStackTrace();
            log.error("修改任务状态为：摆渡明细文件结束异常，{}", e.getMessage(), e);
        }finally {
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
            log.info("修改任务状态为：摆渡明细文件结束，lockKey：{}，解锁", lockKey);
        }
    }


    /**
     * 查询还没有完成的摆渡任务，任务创建时间早于配置的扫描间隔的
     */
    public List<FerryTaskEntity> queryOneHourNotCompleteList(){
        // Cutoff is now minus the configured minutes; with 60, unfinished tasks created over an
        // hour ago are returned, oldest first.
        final Date intervalTime = DateUtil.getBeforeNumMinuteTime(new Date(), schedulingConfig.getScanErrorInfo().getTimeInterval());
        LambdaQueryChainWrapper<FerryTaskEntity> lqw = this.lambdaQuery();
        lqw.ne(FerryTaskEntity::getTaskStatus, FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
        lqw.lt(FerryTaskEntity::getCreateTime, intervalTime);
        lqw.orderByAsc(FerryTaskEntity::getCreateTime);
        return lqw.list();
    }


    /**
     * 不能创建新任务
     */
    public boolean isNotCreateNewTask() {
        // True means no new task may be created.
        final Date now = new Date();

        LambdaQueryChainWrapper<FerryTaskEntity> lqw = this.lambdaQuery();
        lqw.eq(FerryTaskEntity::getTaskStatus, FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
        lqw.orderByDesc(FerryTaskEntity::getCreateTime);
        lqw.last("limit 1");
        List<FerryTaskEntity> list = lqw.list();
        FerryTaskEntity lastComplete = CollectionUtil.isNotEmpty(list) ? list.get(0) : null;

        // True when no task has completed yet, or the newest completed task was updated at most
        // 6400 ms ago; for example 5,000 ms ago gives true.
        if (lastComplete == null || now.getTime() - lastComplete.getUpdateTime().getTime() <= 6400L) {
            return true;
        }

        // Reached only when a completed task exists, so this query returns at least that row.
        LambdaQueryChainWrapper<FerryTaskEntity> lqw2 = this.lambdaQuery();
        lqw2.orderByDesc(FerryTaskEntity::getCreateTime);
        lqw2.last("limit 1");
        List<FerryTaskEntity> list2 = lqw2.list();
        FerryTaskEntity lastTask = CollectionUtil.isNotEmpty(list2) ? list2.get(0) : null;

        // True when the newest task of all is the newest completed one.
        if (lastTask != null && lastComplete.getId().longValue() == lastTask.getId().longValue()) {
            return true;
        }

        // False only when the newest task by creation time is a different row from the newest
        // completed one.
        return false;
    }

    /**
     * 查询已放入发送文件夹的任务
     * 任务仍未完成且更新时间距当前时间超过1小时的，重新传输摆渡包
     */
    @Transactional
    public void queryPutSendComplete(){
        // Resends the zip of tasks stuck at PUT_SEND_COMPLETE for over an hour.
        Date nowTime = new Date();
        log.info("当前时间戳：{}", nowTime.getTime());

        //查询已放入发送文件夹且任务未完成的任务
        LambdaQueryChainWrapper<FerryTaskEntity> lqw = lambdaQuery();
        lqw.eq(FerryTaskEntity::getTaskStatus, FerryTaskStatusEnum.PUT_SEND_COMPLETE.getCode());
        lqw.orderByDesc(FerryTaskEntity::getCreateTime);
        List<FerryTaskEntity> list = lqw.list();

        //若不为空，则遍历，对超过1小时未完成的任务重新传输文件
        if(CollectionUtil.isNotEmpty(list)){
            for (FerryTaskEntity ferryTaskEntity : list) {
                String lockKey = "REDISSON_LOCK_QUERY_FERRY_TASK_STATUS_" + ferryTaskEntity.getId().toString();
                log.info("查询摆渡任务状态-放入发送文件夹完成任务， lockKey：{}，取锁中.....", lockKey);
                RLock lock = redissonClient.getLock(lockKey);
                // The 900 s lease frees the lock if the holder dies during a long copy.
                lock.lock(900, TimeUnit.SECONDS);
                log.info("取到锁");
                try {
                    log.info("任务tasId：{}", ferryTaskEntity.getId());
                    // Reloaded after the lock is taken, since another instance may have moved the
                    // task while this one waited.
                    ferryTaskEntity = getById(ferryTaskEntity.getId());

                    // 60*60000 is 3,600,000 ms; updated 09:00 and checked 10:01 means resend, and
                    // nothing here changes updateTime, so it is resent every run until its status
                    // changes.
                    if(ferryTaskEntity.getTaskStatus() == FerryTaskStatusEnum.PUT_SEND_COMPLETE.getCode()
                            && nowTime.getTime() - ferryTaskEntity.getUpdateTime().getTime() > 60*60000){
                        log.info("开始重新传输文件");

                        //文件路径：摆渡包路径->摆渡包名称
                        String zipPath = ferryTaskEntity.getPackageUrl().
                                concat(File.separator).concat(ferryTaskEntity.getRequestId()).
                                concat(".zip");

                        // The target is sendPath, then the formatted date of updateTime, then
                        // requestId.zip; updateTime does not change here, so each resend goes to
                        // the same path.
                        String targetFilePath = ferryChannelConfig.getSendPath().
                                concat(File.separator).
                                concat(DateUtil.formatDate(ferryTaskEntity.getUpdateTime())).
                                concat(File.separator).
                                concat(ferryTaskEntity.getRequestId()).
                                concat(".zip");

                        copyFileToFerryChannel(zipPath, targetFilePath);

                        log.info("重新传输文件结束");
                    }else{
                        log.info("任务tasId：{}，已经完成了，不需要重新传输文件", ferryTaskEntity.getId());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("查询摆渡任务状态-放入发送文件夹完成任务异常，{}", e.getMessage(), e);
                } finally {
                    if(lock.isHeldByCurrentThread()){
                        lock.unlock();
                    }
                    log.info("查询摆渡任务状态-放入发送文件夹完成任务，lockKey：{}，解锁", lockKey);
                }
            }
        }else {
            log.info("没有放入发送文件夹完成的任务");
        }
    }

    /**
     * A target type of exactly "local" copies with overwrite; any other value, blank included,
     * sends the file with scp.
     */
    public void copyFileToFerryChannel(String sourceFilePath, String targetFilePath){
        // 把文件复制到通道文件夹
        if(StringUtils.isNotBlank(ferryChannelConfig.getTargetType()) && "local".equals(ferryChannelConfig.getTargetType())){
            log.info("通道在本机");
            FileUtil.copy(sourceFilePath, targetFilePath, true);
            log.info("复制文件到通道文件夹完成");
        }else{
            log.info("通道在其他服务器");
            StringBuilder result = new StringBuilder("");
            Process process = null;
            InputStream ins = null;
            // This string is only logged; the process below gets the same parts as a separate
            // argument array.
            String command = String.format("scp -P %s %s %s@%s:%s", ferryChannelConfig.getTargetPort(), sourceFilePath, ferryChannelConfig.getTargetUsername(), ferryChannelConfig.getTargetIp(), targetFilePath);
            log.info("通过命令行执行shell脚本，命令：{}", command);
            try {
                // 参数逐个传给scp，不经过shell解析
                process = Runtime.getRuntime().exec(new String[]{"scp", "-P", String.valueOf(ferryChannelConfig.getTargetPort()), sourceFilePath,
                        ferryChannelConfig.getTargetUsername() + "@" + ferryChannelConfig.getTargetIp() + ":" + targetFilePath});
                // Waits for scp to exit before reading its error output.
                process.waitFor();
                ins = process.getErrorStream();

                byte[] b = new byte[100];
                int num = 0;
                while((num = ins.read(b)) != -1) {
                    // The error output is read in 100-byte chunks and decoded as gb2312 for the
                    // log.
                    result.append(new String(b, 0, num, "gb2312"));
                }
                log.info("通过命令行执行shell脚本，命令：{}，执行结果：{}", command, result);
            } catch (Exception e) {
                log.error("命令行执行脚本失败，command：{}，{}", command, e.getMessage(), e);
                e.printStackTrace();
            } finally {
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (process != null) {
                    // The scp process is destroyed whether the copy worked or failed.
                    process.destroy();
                }
            }
        }
    }

    // 根据requestId将摆渡任务更新为已完成
    @Transactional
    public void updateFerryTaskComplete(String requestId){
        // Completes the first task with this requestId; an unknown requestId does nothing. Copied
        // packages get fresh requestIds, so a match finds the replacement task, never the closed
        // one.
        log.info("修改摆渡任务完成，requestId：{}", requestId);

        LambdaQueryChainWrapper<FerryTaskEntity> lqw = lambdaQuery();
        lqw.eq(FerryTaskEntity::getRequestId, requestId);
        lqw.last("limit 1");
        List<FerryTaskEntity> list = lqw.list();
        FerryTaskEntity ferryTaskEntity = CollectionUtil.isNotEmpty(list) ? list.get(0) : null;

        if(ferryTaskEntity != null){
            ferryTaskEntity.setTaskStatus(FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
            ferryTaskEntity.setFerryResult("摆渡完成");
            ferryTaskEntity.setUpdateTime(new Date());
            updateById(ferryTaskEntity);
        }
    }
}
