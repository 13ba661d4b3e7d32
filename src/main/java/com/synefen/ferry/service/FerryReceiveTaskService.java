/*
 * Runs the receiving side of a ferry transfer as a series of statuses stored on
 * FerryReceiveTaskEntity rows. A task row is created in one of two ways: from a requestId found in
 * the ferry folder, or from a boundary request that carries a ferryTaskId. For a boundary request,
 * the Base64 task file is decoded and its JSON file list is saved as one row per file. The task
 * then moves through the callback, detail-file receipt, merge, push and completion statuses. Each
 * step reads the row's current status, and some steps only advance from one specific earlier
 * status, so callers must run the methods in that order.
 */
package com.synefen.ferry.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.crypto.digest.MD5;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.synefen.ferry.common.CommonConstant;
import com.synefen.ferry.common.emus.FerryReceiveTaskStatusEnum;
import com.synefen.ferry.common.emus.SendBoundaryUrlEnum;
import com.synefen.ferry.common.utils.Base64Util;
import com.synefen.ferry.common.utils.DateUtil;
import com.synefen.ferry.common.utils.FileSpiltMergeUtil;
import com.synefen.ferry.common.utils.IdGeneratorSnowflake;
import com.synefen.ferry.configs.FerryChannelConfig;
import com.synefen.ferry.configs.ReceiveConfig;
import com.synefen.ferry.configs.SchedulingConfig;
import com.synefen.ferry.dao.mapper.FerryReceiveTaskMapper;
import com.synefen.ferry.dtos.FerryDto;
import com.synefen.ferry.dtos.FerryFileDto;
import com.synefen.ferry.dtos.FerryTaskInfoDto;
import com.synefen.ferry.dtos.baiduutil.FerryReceiveTaskPushResult;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.entity.FerryReceiveTaskFileEntity;
import com.synefen.ferry.entity.FerryTaskFileEntity;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Inherits MyBatis-Plus ServiceImpl, so lambdaQuery, save, getById and updateById all work on
 * receive task entities through FerryReceiveTaskMapper.
 */
@Service
public class FerryReceiveTaskService extends ServiceImpl<FerryReceiveTaskMapper, FerryReceiveTaskEntity> {

    private static final Logger log = LoggerFactory.getLogger(FerryReceiveTaskService.class);

    /**
     * Supplies the scan interval that queryOneHourNotCompleteList uses as its cutoff.
     */
    @Autowired
    private SchedulingConfig schedulingConfig;

    /**
     * Its package URL is the base for every package, task, complete and detail file path. Names
     * are joined to it by plain concatenation with no separator added: base '/pkg/' plus 'r1'
     * gives '/pkg/r1'.
     */
    @Autowired
    private ReceiveConfig receiveConfig;

    /**
     * Owns the per-file rows: creating them, batch saving, counting incomplete ones, querying, and
     * sending the per-file boundary callback.
     */
    @Autowired
    private FerryReceiveTaskFileService ferryReceiveTaskFileService;

    /**
     * Generates the primary keys for new receive task rows.
     */
    @Autowired
    private IdGeneratorSnowflake snowflake;

    /**
     * Wraps the remote push call and the push-result query used by pushData and
     * queryReceiveTaskIsComplete.
     */
    @Autowired
    private RetryService retryService;

    /**
     * Used only to copy the .complete file into the ferry channel.
     */
    @Autowired
    private FerryTaskService ferryTaskService;

    /**
     * Posts the completion callback, as a field map, for tasks that arrived through the boundary
     * service.
     */
    @Autowired
    private SendRequestToBoundaryService sendRequestToBoundaryService;

    /**
     * Gives the root send path under which .complete files are placed for the ferry channel.
     */
    @Autowired
    private FerryChannelConfig ferryChannelConfig;

    /**
     * 摆渡文件夹接收的摆渡包：根据requestId取接收任务，没有时新建（摆渡包复制到 packageUrl）
     */
    @Transactional
    public FerryReceiveTaskEntity receiveRequest(String requestId) {
        // Returns the newest existing row for this requestId when one exists, so repeated calls
        // with the same id never create a second task.
        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();
        lqw.eq(FerryReceiveTaskEntity::getRequestId, requestId);
        lqw.orderByDesc(FerryReceiveTaskEntity::getCreateTime);
        // last() appends raw SQL to the query, so only the single newest row is fetched.
        lqw.last("limit 1");
        List<FerryReceiveTaskEntity> list = lqw.list();
        if (CollectionUtil.isNotEmpty(list)) {
            return list.get(0);
        }
        log.info("创建接收任务，requestId：{}", requestId);
        // The new row leaves ferryTaskId unset, which later makes sendCompleteFile take the
        // .complete-file branch instead of the boundary callback.
        FerryReceiveTaskEntity receiveTaskEntity = new FerryReceiveTaskEntity();
        receiveTaskEntity.setId(snowflake.snowflakeId());
        receiveTaskEntity.setRequestId(requestId);
        // This overload stores the zip path: base '/pkg/' and requestId 'r1' give '/pkg/r1.zip'.
        // The FerryFileDto overload stores only the directory '/pkg/r1'.
        receiveTaskEntity.setPackageUrl(receiveConfig.getPackageUrl().concat(requestId).concat(".zip"));
        receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.RECEIVE_REQUEST.getCode());
        receiveTaskEntity.setCreateTime(new Date());
        receiveTaskEntity.setUpdateTime(new Date());
        this.save(receiveTaskEntity);
        return receiveTaskEntity;
    }

    /**
     * 生成.complete文件，并回调：经边界服务来的任务回调摆渡完成，经摆渡文件夹来的任务把 requestId.complete 放入摆渡通道
     */
    @Transactional
    public void sendCompleteFile(FerryReceiveTaskEntity receiveTaskEntity) {
        String requestId = receiveTaskEntity.getRequestId();
        // A non-null ferryTaskId marks a task that came through the boundary service.
        // Folder-origin rows created by receiveRequest(String) leave it null.
        if (receiveTaskEntity.getFerryTaskId() != null) {
            log.info("requestId：{}，回调请求端摆渡完成", requestId);
            FerryDto ferryDto = new FerryDto();
            ferryDto.setFerryTaskId(receiveTaskEntity.getFerryTaskId().toString());
            ferryDto.setRequestId(requestId);
            ferryDto.setFerryTaskResult(receiveTaskEntity.getReceiveResult());
            ferryDto.setFerry_accept_url(SendBoundaryUrlEnum.SEND_FERRY_COMPLETE_CALLBACK.getValue());
            // beanToMap turns the DTO's properties into map entries, which are sent as the
            // callback body.
            sendRequestToBoundaryService.send(BeanUtil.beanToMap(ferryDto));
        } else {
            log.info("requestId：{}，生成.complete文件放入摆渡通道", requestId);
            // FileUtil.touch creates the empty marker file, and any missing parent directories,
            // under the package URL.
            File completeFile = FileUtil.touch(receiveConfig.getPackageUrl().concat(requestId).concat(".complete"));
            // Builds sendPath/<date from DateUtil.formatDate>/<requestId>.complete. For example,
            // sendPath '/ch' and requestId 'r1' give '/ch/<date>/r1.complete'.
            String targetFilePath = ferryChannelConfig.getSendPath().concat(File.separator)
                    .concat(DateUtil.formatDate(new Date())).concat(File.separator)
                    .concat(requestId).concat(".complete");
            ferryTaskService.copyFileToFerryChannel(completeFile.getAbsolutePath(), targetFilePath);
        }
        // Both branches end in CALLBACK_COMPLETE. queryOneHourNotCompleteList and
        // isNotCreateNewTask treat this status as finished.
        receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.CALLBACK_COMPLETE.getCode());
        receiveTaskEntity.setUpdateTime(new Date());
        this.updateById(receiveTaskEntity);
    }

    /**
     * Creates the task for a boundary request. It returns null when a row with this ferryTaskId
     * already exists; otherwise it returns the package directory that later file writes go into. A
     * ferryTaskId that is not numeric throws NumberFormatException.
     */
    @Transactional
    public String receiveRequest(FerryFileDto receiveDto) {
        log.info("接收摆渡任务文件");
        // 查询该任务是否已经接收
        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        lqw.eq(FerryReceiveTaskEntity::getFerryTaskId,Long.parseLong(receiveDto.getFerryTaskId()));

        // Duplicates are detected by ferryTaskId alone. The null return lets the caller tell a
        // repeat request from a new one.
        if (lqw.exists()){
            log.info("该任务文件已经接收了");
            return null;
        }

        // The requestId becomes a directory name under the package URL. Any '..' segment would
        // point the path above that base, so such ids are rejected before anything is saved.
        if (containsParentReference(receiveDto.getRequestId())){
            throw new IllegalArgumentException("requestId不合法");
        }

        // 创建接收任务
        log.info("创建接收任务");
        FerryReceiveTaskEntity receiveTaskEntity = new FerryReceiveTaskEntity();

        receiveTaskEntity.setId(snowflake.snowflakeId());
        receiveTaskEntity.setFerryTaskId(Long.parseLong(receiveDto.getFerryTaskId()));
        receiveTaskEntity.setRequestId(receiveDto.getRequestId());
        receiveTaskEntity.setIsPushZw(receiveDto.getIsPushZw());
        receiveTaskEntity.setPackageUrl(receiveConfig.getPackageUrl().concat(receiveDto.getRequestId()));
        receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.RECEIVE_REQUEST.getCode());
        receiveTaskEntity.setCreateTime(new Date());
        receiveTaskEntity.setUpdateTime(new Date());

        this.save(receiveTaskEntity);

        return receiveTaskEntity.getPackageUrl();
    }

    /**
     * Walks the name segment by segment through Path iteration. 'a/../b' yields a, .., b and
     * returns true. 'a..b' is a single segment, so it returns false. Paths.get throws on null and
     * may throw InvalidPathException on characters the platform rejects.
     */
    private static boolean containsParentReference(String name) {
        for (Path element : Paths.get(name)) {
            if ("..".equals(element.toString())) {
                return true;
            }
        }
        return false;
    }

    @Transactional
    public List<FerryTaskFileEntity> parseTaskFile(FerryFileDto receiveDto) {

        log.info("解析任务文件");

        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        lqw.eq(FerryReceiveTaskEntity::getFerryTaskId,Long.parseLong(receiveDto.getFerryTaskId()));

        List<FerryReceiveTaskEntity> list = lqw.list();

        // Only the first row matched by ferryTaskId is used.
        FerryReceiveTaskEntity receiveTaskEntity = CollectionUtil.isNotEmpty(list) ? list.get(0) : null;

        if (receiveTaskEntity != null){
            // 文件base64转换为文件，取出任务文件
            log.info("取出任务文件");

            // Writes the decoded task file to
            // <packageUrl>/<FERRY_TASK_FILE_PREFIX><ferryTaskId>.ferry. initTaskInfo rebuilds this
            // same path to hash the file.
            File taskFile = Base64Util.base64ToFile(receiveDto.getImg_base64(),
                    receiveTaskEntity.getPackageUrl()
                            .concat(File.separator)
                            .concat(CommonConstant.FERRY_TASK_FILE_PREFIX)
                            .concat(receiveDto.getFerryTaskId())
                            .concat(".ferry")
                    ,true);

            log.info("任务文件：{}",taskFile.getName());
            // 读取任务文件，解析成FerryTaskInfoDto对象
            String fileContent = FileUtil.readUtf8String(taskFile);

            // The task file is UTF-8 JSON, and its file list drives the creation of the per-file
            // rows.
            FerryTaskInfoDto ferryTaskInfoDto = JSONObject.parseObject(fileContent, FerryTaskInfoDto.class);

            // The total is the list size, or 0 when the list is null or empty.
            receiveTaskEntity.setFileTotalCount(CollectionUtil.isNotEmpty(ferryTaskInfoDto.getFerryTaskFileEntityList()) ? ferryTaskInfoDto.getFerryTaskFileEntityList().size() : 0);

            // Starts at 1 to count the task file just written.
            // updateTaskStatusReceiveDetailFileComplete adds one for each detail file.
            receiveTaskEntity.setFileReceiveCount(1);
            receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.PARSE_TASK_FILE.getCode());
            receiveTaskEntity.setUpdateTime(new Date());

            this.updateById(receiveTaskEntity);

            // May return null when the JSON has no list; initTaskInfo then skips all of its work.
            return ferryTaskInfoDto.getFerryTaskFileEntityList();
        }
        return null;
    }

    /**
     * packageUrl must be the same task directory that parseTaskFile wrote into, or the MD5 below
     * reads a file that is not there.
     */
    @Transactional
    public void initTaskInfo(FerryFileDto receiveDto, List<FerryTaskFileEntity> ferryTaskFileEntityList, String packageUrl) {

        log.info("初始化任务信息");

        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        lqw.eq(FerryReceiveTaskEntity::getFerryTaskId,Long.parseLong(receiveDto.getFerryTaskId()));

        List<FerryReceiveTaskEntity> list = lqw.list();

        FerryReceiveTaskEntity receiveTaskEntity = CollectionUtil.isNotEmpty(list) ? list.get(0) : null;

        if (receiveTaskEntity != null && CollectionUtil.isNotEmpty(ferryTaskFileEntityList)){

            List<FerryReceiveTaskFileEntity> ferryReceiveTaskFileEntityList = new ArrayList<>();

            for (FerryTaskFileEntity fileEntity : ferryTaskFileEntityList){
                // Builds each row in memory only; nothing is saved until the single batch insert
                // after the loop.
                FerryReceiveTaskFileEntity receiveTaskFileEntity = ferryReceiveTaskFileService.createFerryReceiveTaskFile(receiveTaskEntity,fileEntity);

                // The entry whose id equals the request's fileId is the task file already decoded.
                // It is marked received at once, with its hash, instead of waiting for a transfer.
                if (receiveTaskFileEntity.getId() == Long.parseLong(receiveDto.getFileId())){
                    log.info("任务文件，直接设置接收完成");
                    // Hutool's digestHex16 gives the 16-character hex form of the MD5 of the
                    // .ferry file.
                    receiveTaskFileEntity.setReceiveFileMd5(MD5.create().digestHex16(new File(packageUrl.concat(File.separator).concat(CommonConstant.FERRY_TASK_FILE_PREFIX).concat(receiveDto.getFerryTaskId()).concat(".ferry"))));
                    receiveTaskFileEntity.setReceiveResult("接收完成");
                    receiveTaskFileEntity.setFileStatus(2);
                }

                ferryReceiveTaskFileEntityList.add(receiveTaskFileEntity);
            }

            log.info("本次摆渡总文件数量：{}",ferryReceiveTaskFileEntityList.size());

            ferryReceiveTaskFileService.saveBatch(ferryReceiveTaskFileEntityList);

            log.info("本次摆渡总文件都保存入库完成");

            // Reached only when the row exists and the list is non-empty. Otherwise the status
            // stays PARSE_TASK_FILE, and taskFileCallback will then do nothing.
            receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.INIT_TASK_INFO.getCode());
            receiveTaskEntity.setUpdateTime(new Date());

            this.updateById(receiveTaskEntity);

            log.info("修改接收任务状态为：{}",FerryReceiveTaskStatusEnum.INIT_TASK_INFO.getCode());
        }

    }

    @Transactional
    public void taskFileCallback(FerryFileDto receiveDto) {

        log.info("任务文件回调请求端");

        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        lqw.eq(FerryReceiveTaskEntity::getFerryTaskId,Long.parseLong(receiveDto.getFerryTaskId()));

        List<FerryReceiveTaskEntity> list = lqw.list();

        FerryReceiveTaskEntity receiveTaskEntity = CollectionUtil.isNotEmpty(list) ? list.get(0) : null;

        // Acts only from INIT_TASK_INFO. A repeated call after the status has advanced sends no
        // second callback.
        if (receiveTaskEntity != null && receiveTaskEntity.getTaskStatus() == FerryReceiveTaskStatusEnum.INIT_TASK_INFO.getCode()){
            //    回调请求端
            ferryReceiveTaskFileService.callbackToBoundary(Long.parseLong(receiveDto.getFileId()), SendBoundaryUrlEnum.SEND_TASK_FILE_CALLBACK);

            receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.TASK_FILE_CALLBACK.getCode());
            receiveTaskEntity.setUpdateTime(new Date());

            this.updateById(receiveTaskEntity);
        }
    }

    @Transactional
    public void updateTaskStatusReceiveDetailFileBegin(Long ferryTaskId) {

        log.info("接收明细文件开始");

        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        lqw.eq(FerryReceiveTaskEntity::getFerryTaskId,ferryTaskId);

        List<FerryReceiveTaskEntity> list = lqw.list();

        FerryReceiveTaskEntity receiveTaskEntity = CollectionUtil.isNotEmpty(list) ? list.get(0) : null;

        // Guarded on TASK_FILE_CALLBACK, so only the first detail file moves the status; later
        // calls change nothing.
        if (receiveTaskEntity != null && receiveTaskEntity.getTaskStatus() == FerryReceiveTaskStatusEnum.TASK_FILE_CALLBACK.getCode()){

            receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.RECEIVE_DETAIL_FILE_BEGIN.getCode());
            receiveTaskEntity.setUpdateTime(new Date());

            this.updateById(receiveTaskEntity);
        }
    }

    @Transactional
    public void updateTaskStatusReceiveDetailFileComplete(Long ferryTaskId) {

        log.info("接收明细文件完成");

        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        lqw.eq(FerryReceiveTaskEntity::getFerryTaskId,ferryTaskId);

        List<FerryReceiveTaskEntity> list = lqw.list();

        FerryReceiveTaskEntity receiveTaskEntity = CollectionUtil.isNotEmpty(list) ? list.get(0) : null;

        if (receiveTaskEntity != null){

            // Incremented on every call with no status check, so it counts calls, not distinct
            // files.
            receiveTaskEntity.setFileReceiveCount(receiveTaskEntity.getFileReceiveCount() + 1);

            // Counts by the receive task's own id, not by ferryTaskId.
            long count = ferryReceiveTaskFileService.countNotCompleteByTaskId(receiveTaskEntity.getId());

            // The status advances only once no incomplete rows remain. Example: with three files
            // and the task file done at init, the status becomes RECEIVE_DETAIL_FILE_COMPLETE on
            // the call that finds the other two rows complete. Earlier calls only save the count
            // and the time.
            if (count == 0){
                log.info("明细文件都已完成接收，修改接收任务状态");
                receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.RECEIVE_DETAIL_FILE_COMPLETE.getCode());
            }

            receiveTaskEntity.setUpdateTime(new Date());

            this.updateById(receiveTaskEntity);
        }

    }

    @Transactional
    public List<FerryReceiveTaskEntity> queryReceiveDetailFileComplete() {

        log.info("查询是否有接收明细文件完成的任务");

        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        lqw.eq(FerryReceiveTaskEntity::getTaskStatus, FerryReceiveTaskStatusEnum.RECEIVE_DETAIL_FILE_COMPLETE.getCode());

        List<FerryReceiveTaskEntity> list = lqw.list();

        // Claims each task by moving it to MERGE_FILE_BEGIN before returning it, so the next poll
        // does not hand it out again. The returned entities already carry the new status.
        if (CollectionUtil.isNotEmpty(list)){

            for (FerryReceiveTaskEntity receiveTaskEntity : list){

                if (receiveTaskEntity != null){
                    log.info("修改接收任务状态为：合并文件开始");

                    receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.MERGE_FILE_BEGIN.getCode());
                    receiveTaskEntity.setUpdateTime(new Date());

                    this.updateById(receiveTaskEntity);
                }
            }
        }

        return list;
    }

    @Transactional
    public void mergeFile(FerryReceiveTaskEntity receiveTaskEntity) {

        log.info("遍历明细文件列表，合并文件");

        // Only rows with split ids are merged; other rows pass through unchanged except for the
        // final batch update.
        List<FerryReceiveTaskFileEntity> fileEntityList = ferryReceiveTaskFileService.queryFerryCompleteList(receiveTaskEntity.getId());

        if (CollectionUtil.isNotEmpty(fileEntityList)){

            log.info("需要合并的文件数量：{}",fileEntityList.size());

            for (FerryReceiveTaskFileEntity fileEntity : fileEntityList){
                log.info("文件id：{}，子文件id：{}",fileEntity.getId(),fileEntity.getSplitFileIds());
                if (StringUtils.isNotBlank(fileEntity.getSplitFileIds())){

                    // splitFileIds is a comma-separated list of piece ids: '11,12,13' becomes [11,
                    // 12, 13]. A non-numeric entry throws NumberFormatException.
                    String[] fileId = fileEntity.getSplitFileIds().split(",");

                    List<Long> fileIds = Arrays.stream(fileId).map(x -> Long.parseLong(x)).collect(Collectors.toList());

                    List<FerryReceiveTaskFileEntity> childrenList = ferryReceiveTaskFileService.queryByIds(fileIds);

                    if (CollectionUtil.isNotEmpty(childrenList)){

                        // Piece and target paths are relative to the package URL. The pieces are
                        // joined in the order queryByIds returns them.
                        List<File> fileList = childrenList.stream().map(childrenFile -> new File(receiveConfig.getPackageUrl()
                                .concat(childrenFile.getFileUrl()))).collect(Collectors.toList());

                        File parentFile = new File(receiveConfig.getPackageUrl()
                                .concat(fileEntity.getFileUrl()));

                        // The returned size decides the result: above 0 sets mergeStatus to 2. A
                        // result of 0 or less records the failure text and leaves mergeStatus
                        // unchanged.
                        final long fileSize = FileSpiltMergeUtil.join(fileList.toArray(new File[]{}),parentFile);

                        if (fileSize > 0){
                            // 合并成功
                            log.info("文件id：{}，合并成功",fileEntity.getId());
                            fileEntity.setMergeStatus(2);
                        } else {
                            fileEntity.setReceiveResult("合并失败");
                            // 合并失败
                            log.info("文件id：{}，合并失败",fileEntity.getId());
                        }

                        fileEntity.setUpdateTime(new Date());

                        // 按分片数量决定删除明细文件前的等待时间
                        long sleepTime = 1000;

                        if (fileList.size() > 100){
                            sleepTime = 20000;
                        } else if (fileList.size() > 50){
                            sleepTime = 10000;
                        } else if (fileList.size() > 20){
                            sleepTime = 5000;
                        } else if (fileList.size() > 10){
                            sleepTime = 3000;
                        } else if (fileList.size() > 5){
                            sleepTime = 2000;
                        }

                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restores the interrupt flag so the caller can still see it. The
                            // deletion below still runs.
                            Thread.currentThread().interrupt();
                        }

                        // 清空明细文件
                        for (File file : fileList){
                            if (file.exists()){
                                file.delete();
                            }
                        }
                    }

                }
            }

            // Writes back every row in the list in one batch, so the merge results and failure
            // texts persist together.
            ferryReceiveTaskFileService.updateBatchById(fileEntityList);
        }
    }

    @Transactional
    public void updateTaskStatusMergeFileComplete(Long id) {
        log.info("修改接收任务状态-合并文件完成");

        // Looked up by primary key, not by ferryTaskId, unlike the earlier steps.
        FerryReceiveTaskEntity receiveTaskEntity = this.getById(id);

        if (receiveTaskEntity != null){
            receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.MERGE_FILE_COMPLETE.getCode());
            receiveTaskEntity.setUpdateTime(new Date());
            this.updateById(receiveTaskEntity);
        }
    }

    @Transactional
    public void pushData(Long id) {
        log.info("调用摆渡工具服务，推送数据");

        FerryReceiveTaskEntity receiveTaskEntity = this.getById(id);

        if (receiveTaskEntity != null){
            // The push runs before the status change. If it throws, the Spring transaction rolls
            // back on runtime exceptions and the row keeps its previous status.
            retryService.postToBaiduutilServerPush(receiveTaskEntity);
            receiveTaskEntity.setTaskStatus(FerryReceiveTaskStatusEnum.PUSH_DATA.getCode());
            receiveTaskEntity.setUpdateTime(new Date());
            this.updateById(receiveTaskEntity);
        }
    }

    @Transactional
    public void queryReceiveTaskIsComplete() {

        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        lqw.eq(FerryReceiveTaskEntity::getTaskStatus, FerryReceiveTaskStatusEnum.PUSH_DATA.getCode());

        List<FerryReceiveTaskEntity> list = lqw.list();

        if (CollectionUtil.isNotEmpty(list)){
            for (FerryReceiveTaskEntity receiveTaskEntity : list){
                if (receiveTaskEntity != null){
                    // Each PUSH_DATA task is queried for its remote result.
                    FerryReceiveTaskPushResult result = retryService.postToBaiduutilServerPushResult(receiveTaskEntity);

                    // The remote status code is stored as-is. Rows whose result or status is null
                    // stay in PUSH_DATA and are polled again on the next call.
                    if (result != null && result.getTaskStatus() != null){
                        receiveTaskEntity.setReceiveResult(result.getReceiveResult());
                        receiveTaskEntity.setTaskStatus(result.getTaskStatus());
                        receiveTaskEntity.setUpdateTime(new Date());

                        this.updateById(receiveTaskEntity);
                    }
                }
            }
        }else {
            log.info("没有最近一次执行推送操作的任务");
        }
    }

    @Transactional
    public List<FerryReceiveTaskEntity> queryReceiveTaskComplete() {
        // Unlike queryReceiveDetailFileComplete, this changes no status, so the same rows come
        // back until something moves them on. In this class, sendCompleteFile is what sets
        // CALLBACK_COMPLETE.
        log.info("查询是否有摆渡完成的任务");
        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        lqw.eq(FerryReceiveTaskEntity::getTaskStatus,FerryReceiveTaskStatusEnum.FERRY_COMPLETE.getCode());

        return lqw.list();
    }

    public List<FerryReceiveTaskEntity> queryOneHourNotCompleteList() {

        // The cutoff comes from DateUtil.getBeforeNumMinuteTime with the configured scan interval,
        // so the window depends on configuration.
        Date intervalTime = DateUtil.getBeforeNumMinuteTime(new Date(),schedulingConfig.getScanErrorInfo().getTimeInterval());

        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        // Returns every row not yet at CALLBACK_COMPLETE that was created before the cutoff,
        // oldest first.
        lqw.ne(FerryReceiveTaskEntity::getTaskStatus,FerryReceiveTaskStatusEnum.CALLBACK_COMPLETE.getCode());

        lqw.lt(FerryReceiveTaskEntity::getCreateTime,intervalTime);

        lqw.orderByAsc(FerryReceiveTaskEntity::getCreateTime);

        return lqw.list();
    }

    /**
     * 判断上一次任务完成后有无新的任务
     * @return
     */
    public boolean isNotCreateNewTask() {

        // Returns true when no task has ever completed, or when the last completion was updated
        // within 6400 ms. Otherwise it is true only if the newest task overall is that completed
        // one. Example: a completion updated 10 s ago that is still the newest row gives true; a
        // newer row gives false.
        Date now = new Date();

        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = this.lambdaQuery();

        lqw.eq(FerryReceiveTaskEntity::getTaskStatus,FerryReceiveTaskStatusEnum.CALLBACK_COMPLETE.getCode());

        // The "last completed" task is the one created most recently, not the one finished most
        // recently. Its updateTime is what the 6400 ms test reads.
        lqw.orderByDesc(FerryReceiveTaskEntity::getCreateTime);

        lqw.last("limit 1");

        List<FerryReceiveTaskEntity> list = lqw.list();

        FerryReceiveTaskEntity lastComplete = CollectionUtil.isNotEmpty(list) ? list.get(0) : null;

        // 上次摆渡完成距今超过6400毫秒时，判断最后一次摆渡是否就是上次摆渡完成的任务
        if (lastComplete != null && now.getTime() - lastComplete.getUpdateTime().getTime() > 6400){

            LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw2 = this.lambdaQuery();

            lqw2.orderByDesc(FerryReceiveTaskEntity::getCreateTime);

            lqw2.last("limit 1");

            List<FerryReceiveTaskEntity> list2 = lqw2.list();

            FerryReceiveTaskEntity lastTask = CollectionUtil.isNotEmpty(list2) ? list2.get(0) : null;

            // 最后一个任务就是上次完成的任务，说明之后没有新的任务
            if (lastTask != null && lastComplete.getId().longValue() == lastTask.getId().longValue()){
                return true;
            }

            return false;
        }

        return true;
    }
}
