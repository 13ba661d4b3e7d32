/*
 * Records the files of a ferry task in the database and sends them to the boundary exchange
 * service. createFerryTaskFile sorts each pulled file into task, SQL, TXT, special or normal and
 * stores its path relative to the task's request id. When a file is larger than the configured
 * maximum, it splits the file and saves one child row per piece, joining their ids into the
 * parent's splitFileIds. ferryTaskFile and ferryDetailFile look those rows up and pass each one to
 * ferryFileToBoundary. That method builds the request map, adds Base64 content for unsplit
 * non-empty files, and records the reply as FERRY_BEGIN or FERRY_FAIL with a bumped retry count.
 */
package com.synefen.ferry.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.crypto.digest.MD5;

import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.synefen.ferry.common.CommonConstant;
import com.synefen.ferry.common.emus.FerryTaskFileStatusEnum;
import com.synefen.ferry.common.emus.FileTypeEnum;
import com.synefen.ferry.common.emus.SendBoundaryUrlEnum;
import com.synefen.ferry.common.utils.Base64Util;
import com.synefen.ferry.common.utils.DateUtil;
import com.synefen.ferry.common.utils.FileSpiltMergeUtil;
import com.synefen.ferry.common.utils.IdGeneratorSnowflake;
import com.synefen.ferry.configs.BoundaryServerConfig;
import com.synefen.ferry.dao.mapper.FerryTaskFileMapper;
import com.synefen.ferry.dao.mapper.FerryTaskMapper;
import com.synefen.ferry.dtos.FerryFileDto;
import com.synefen.ferry.dtos.response.boundary.BoundaryResult;
import com.synefen.ferry.entity.FerryTaskEntity;
import com.synefen.ferry.entity.FerryTaskFileEntity;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 摆渡任务文件 服务类
 */
@Service
public class FerryTaskFileService extends ServiceImpl<FerryTaskFileMapper, FerryTaskFileEntity> {

    private static final Logger log = LoggerFactory.getLogger(FerryTaskFileService.class);

    /**
     * Posts the parameter map built in ferryFileToBoundary and returns the boundary reply, or
     * null.
     */
    @Autowired
    private SendRequestToBoundaryService sendRequestToBoundaryService;

    @Autowired
    private FerryTaskMapper ferryTaskMapper;

    /**
     * Supplies maxFileSize, compared against File.length() in bytes; it is both the split
     * threshold and the size handed to the splitter.
     */
    @Autowired
    private BoundaryServerConfig boundaryServerConfig;

    /**
     * Gives each new row its primary key, for parents and split children alike.
     */
    @Autowired
    private IdGeneratorSnowflake snowflake;

    /**
     * 常规格式文件后缀
     */
    private final static String NORMAL_FILE_SUFFIX = "DOC,DOCX,XLS,XLSX,CSV,PPT,PPTX,PDF,PNG,JPG,GIF";

    /**
     * 根据taskId查询文件
     *
     * @param taskId 摆渡任务id
     * @return 文件列表
     */
    public List<FerryTaskFileEntity> queryByTaskId(Long taskId) {
        // Returns every file row of the task, oldest first, including the task file and any split
        // children.
        LambdaQueryChainWrapper<FerryTaskFileEntity> lqw = lambdaQuery();
        lqw.eq(FerryTaskFileEntity::getTaskId, taskId);
        lqw.orderByAsc(FerryTaskFileEntity::getCreateTime);
        return lqw.list();
    }

    /**
     * 根据taskId查询任务文件
     *
     * @param taskId 摆渡任务id
     * @return 任务文件
     */
    public FerryTaskFileEntity queryTaskFileByTaskId(Long taskId) {
        LambdaQueryChainWrapper<FerryTaskFileEntity> lqw = lambdaQuery();
        lqw.eq(FerryTaskFileEntity::getTaskId, taskId);
        // Keeps only task-type rows; newest-first order with the limit returns the latest one when
        // several exist, and null when there are none.
        lqw.eq(FerryTaskFileEntity::getFileType, FileTypeEnum.TASK.getCode());
        lqw.orderByDesc(FerryTaskFileEntity::getCreateTime);
        // "limit 1" is appended as raw SQL, so the database dialect must accept LIMIT.
        lqw.last("limit 1");
        List<FerryTaskFileEntity> list = lqw.list();
        return CollectionUtil.isNotEmpty(list) ? list.get(0) : null;
    }

    /**
     * 根据taskId查询明细文件
     *
     * @param taskId 摆渡任务id
     * @return 明细文件列表
     */
    public List<FerryTaskFileEntity> queryDetailFileByTaskId(Long taskId) {
        LambdaQueryChainWrapper<FerryTaskFileEntity> lqw = lambdaQuery();
        lqw.eq(FerryTaskFileEntity::getTaskId, taskId);
        // Everything except the task file, so split parents and their CHILDREN rows are both
        // returned.
        lqw.ne(FerryTaskFileEntity::getFileType, FileTypeEnum.TASK.getCode());
        lqw.orderByAsc(FerryTaskFileEntity::getCreateTime);
        return lqw.list();
    }

    /**
     * 根据任务id和是否拆分，统计摆渡返回结果为空的数量
     *
     * @param taskId  任务id
     * @return  数量
     */
    public long countNullFerryResultByTaskId(Long taskId) {
        // Counts unsplit rows still in PULL_COMPLETE or FERRY_BEGIN; split parents have isSplit 1
        // and are left out, while their children (isSplit 0) are counted. A result of zero means
        // every unsplit row has moved past those two states.
        LambdaQueryChainWrapper<FerryTaskFileEntity> lqw = lambdaQuery();
        lqw.eq(FerryTaskFileEntity::getTaskId, taskId);
        lqw.eq(FerryTaskFileEntity::getIsSplit, 0);
        lqw.in(FerryTaskFileEntity::getFileStatus, FerryTaskFileStatusEnum.PULL_COMPLETE.getCode(), FerryTaskFileStatusEnum.FERRY_BEGIN.getCode());
        return lqw.count();
    }

    /**
     * 生成摆渡任务文件
     *
     * @param ferryTaskEntity 摆渡任务
     * @param file            文件
     */
    @Transactional
    public void createFerryTaskFile(FerryTaskEntity ferryTaskEntity, File file) {
        log.info("初始化文件：{}", file.getAbsolutePath());
        // 根据文件名构建文件实体
        String fileName = file.getName();
        FerryTaskFileEntity fileEntity = new FerryTaskFileEntity();
        fileEntity.setId(snowflake.snowflakeId());
        fileEntity.setTaskId(ferryTaskEntity.getId());
        fileEntity.setFileName(fileName);
        // Takes the text after the last dot, upper-cased; a name with no dot gives lastIndexOf -1,
        // so the whole name becomes the suffix, e.g. "README" stays "README".
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase(Locale.ROOT);
        // The prefix test comes first, so a task file is TASK whatever its suffix.
        if (fileName.startsWith(CommonConstant.FERRY_TASK_FILE_PREFIX)) {
            fileEntity.setFileType(FileTypeEnum.TASK.getCode());
        } else if (suffix.equals("SQL")) {
            fileEntity.setFileType(FileTypeEnum.SQL.getCode());
        } else if (suffix.equals("TXT")) {
            fileEntity.setFileType(FileTypeEnum.TXT.getCode());
        } else {
            // Any other suffix is sorted by checkSpecial on name and byte length; the type later
            // decides how ferryFileToBoundary encodes the content.
            if (checkSpecial(fileName, suffix, file.length())) {
                fileEntity.setFileType(FileTypeEnum.SPECIAL.getCode());
            } else {
                fileEntity.setFileType(FileTypeEnum.NORMAL.getCode());
            }
        }
        String absolutePath = file.getAbsolutePath();
        // Backslashes become slashes so Windows paths can be cut the same way.
        absolutePath = absolutePath.replaceAll("\\\\", "/");
        // Keeps the path from "/<requestId>" on, e.g. requestId "R1" and "C:\pkg\R1\a.sql" give
        // "/R1/a.sql"; ferryFileToBoundary adds the task's packageUrl back in front. A path
        // without that segment makes indexOf return -1 and substring throw.
        absolutePath = absolutePath.substring(absolutePath.indexOf("/".concat(ferryTaskEntity.getRequestId())));

        fileEntity.setFileUrl(absolutePath);
        fileEntity.setFileStatus(FerryTaskFileStatusEnum.PULL_COMPLETE.getCode());
        // Size is stored in KB to two decimals, rounded half up: 1536 bytes gives 1.50.
        fileEntity.setFileSize(
                new BigDecimal(file.length()).divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP)
        );
        // 判断大小是否大于配置的，是则需要拆分
        if (file.length() > boundaryServerConfig.getMaxFileSize()) {
            log.info("文件：{}，需要拆分", file.getAbsolutePath());
            fileEntity.setIsSplit(1);
            fileEntity.setSplitFileIds(
                    createChildrenFileList(
                            ferryTaskEntity,
                            FileSpiltMergeUtil.splitFile(boundaryServerConfig.getMaxFileSize(), file)));
            log.info("拆分出的文件id为：{}", fileEntity.getSplitFileIds());
        } else {
            log.info("文件：{}，不需要拆分", file.getAbsolutePath());
            fileEntity.setIsSplit(0);
        }
        // Every file except the task file gets a 16-character hex MD5; for a split parent it
        // covers the whole original file.
        if (!fileName.startsWith(CommonConstant.FERRY_TASK_FILE_PREFIX)) {
            fileEntity.setFileMd5(MD5.create().digestHex16(file));
        }
        fileEntity.setCreateTime(new Date());
        fileEntity.setUpdateTime(new Date());
        save(fileEntity);
        log.info("初始化完成，文件：{}", file.getAbsolutePath());
    }

    /**
     * 特殊文件判断
     *
     * @param fileName   文件名
     * @param suffix     文件后缀
     * @param fileLength 文件大小
     */
    private boolean checkSpecial(String fileName, String suffix, long fileLength) {
        // 小于1K
        if (fileLength < 1024L) {
            // Anything under 1024 bytes is special regardless of its name.
            return true;
        }
        // 不在可做导出的格式内
        if (!Arrays.asList(NORMAL_FILE_SUFFIX.split(",")).contains(suffix)) {
            // The suffix must equal one of the comma-separated NORMAL_FILE_SUFFIX entries.
            return true;
        }
        // 文件名中包含中文
        if (fileName.matches(".*[\u4e00-\u9fa5]+.*")) {
            return true;
        }
        // 文件名包含中文字符和一些特殊符号
        String regex = ".*[[ `~!@#$%^&*+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“'。，、？]|\\n|\\r|\\t].*";
        // Matches names containing a space, the listed ASCII or full-width punctuation, or a
        // newline, tab or carriage return; the ASCII '.', '-' and '_' are not in the class, so "my
        // file.pdf" is special and "report_v2.pdf" is normal.
        return fileName.matches(regex);
    }

    /**
     * 生成子文件列表，返回id，,分割
     *
     * @param ferryTaskEntity      任务
     * @param childrenFilePathList 子文件绝对路径列表
     */
    private String createChildrenFileList(FerryTaskEntity ferryTaskEntity, List<String> childrenFilePathList) {
        // Collects the ids of saved children as a comma-separated string for the parent's
        // splitFileIds.
        StringBuffer splitFileIds = new StringBuffer();
        if (CollectionUtil.isNotEmpty(childrenFilePathList)) {
            for (String path : childrenFilePathList) {
                // Each piece gets its own row of type CHILDREN, cut to the same requestId-relative
                // path, marked unsplit and given its own MD5.
                File file = new File(path);
                // 获取文件名
                String fileName = file.getName();
                // 根据文件名构建文件实体
                FerryTaskFileEntity fileEntity = new FerryTaskFileEntity();
                fileEntity.setId(snowflake.snowflakeId());
                fileEntity.setTaskId(ferryTaskEntity.getId());
                fileEntity.setFileName(fileName);
                fileEntity.setFileType(FileTypeEnum.CHILDREN.getCode());
                String absolutePath = file.getAbsolutePath();
                absolutePath = absolutePath.replaceAll("\\\\", "/");
                absolutePath = absolutePath.substring(absolutePath.indexOf("/".concat(ferryTaskEntity.getRequestId())));

                fileEntity.setFileUrl(absolutePath);
                fileEntity.setFileStatus(FerryTaskFileStatusEnum.PULL_COMPLETE.getCode());
                fileEntity.setFileSize(
                        new BigDecimal(file.length()).divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP)
                );
                fileEntity.setIsSplit(0);
                fileEntity.setFileMd5(MD5.create().digestHex16(file));
                fileEntity.setCreateTime(new Date());
                fileEntity.setUpdateTime(new Date());
                save(fileEntity);
                // A comma is appended after every id and the trailing one is dropped below:
                // "11,12," becomes "11,12".
                splitFileIds.append(fileEntity.getId().toString()).append(",");
            }
        }
        // A null or empty piece list saves nothing and leaves the parent's splitFileIds null.
        if (splitFileIds.length() == 0) {
            return null;
        }
        return splitFileIds.substring(0, splitFileIds.length() - 1);
    }

    /**
     * 摆渡任务文件到边界交换服务
     *
     * @param taskId 任务id
     */
    @Transactional
    public void ferryTaskFile(Long taskId) {
        // ferryFileToBoundary reads fields of this row, so the task file must already have been
        // saved by createFerryTaskFile.
        FerryTaskFileEntity taskFileEntity = queryTaskFileByTaskId(taskId);
        ferryFileToBoundary(taskFileEntity, SendBoundaryUrlEnum.SEND_TASK_FILE);
    }

    /**
     * 摆渡任务明细文件到边界交换服务（拆分的父文件只发送文件信息，接收端据此合并）
     *
     * @param taskId 任务id
     */
    public void ferryDetailFile(Long taskId) {
        // Each detail row is sent separately in creation order; a split parent has isSplit 1, so
        // only its metadata goes and its children carry the content.
        List<FerryTaskFileEntity> detailFileList = queryDetailFileByTaskId(taskId);
        log.info("摆渡明细文件，taskId：{}，文件数：{}", taskId, detailFileList.size());
        for (FerryTaskFileEntity detailFile : detailFileList) {
            ferryFileToBoundary(detailFile, SendBoundaryUrlEnum.SEND_DETAIL_FILE);
        }
    }

    /**
     * 摆渡文件到边界交换服务
     *
     * @param taskFileEntity 文件
     * @param urlEnum        接口地址
     */
    @Transactional
    public void ferryFileToBoundary(FerryTaskFileEntity taskFileEntity, SendBoundaryUrlEnum urlEnum) {
        // Loads the owning task for its request id, region code and package root.
        FerryTaskEntity ferryTaskEntity = ferryTaskMapper.selectById(taskFileEntity.getTaskId());
        FerryFileDto ferryFileDto = new FerryFileDto();
        ferryFileDto.setFerryTaskId(taskFileEntity.getTaskId().toString());
        ferryFileDto.setRequestId(ferryTaskEntity.getRequestId());
        ferryFileDto.setFerry_accept_url(urlEnum.getValue());
        ferryFileDto.setFileType(taskFileEntity.getFileType());
        ferryFileDto.setFileId(taskFileEntity.getId().toString());
        // isPushZw is set only for task-file sends, to 1 for region "govin-to-govout" and 0
        // otherwise; detail sends leave it unset.
        if (urlEnum.getCode() == SendBoundaryUrlEnum.SEND_TASK_FILE.getCode()) {
            if (ferryTaskEntity.getRegionCode().equals("govin-to-govout")) {
                ferryFileDto.setIsPushZw(1);
            } else {
                ferryFileDto.setIsPushZw(0);
            }
        }
        // The DTO fields become map keys, and the file content is then added as extra keys.
        Map<String, Object> paramMap = BeanUtil.beanToMap(ferryFileDto);
        // Rebuilds the absolute path by putting the package root in front of the stored relative
        // url.
        File file = new File(ferryTaskEntity.getPackageUrl().concat(taskFileEntity.getFileUrl()));
        // Content is attached only to unsplit files of non-zero length; File.length() is 0 for a
        // missing file, so that case sends metadata only.
        if (taskFileEntity.getIsSplit() == 0 && file.length() != 0) {
            String fileToBase64 = Base64Util.fileToBase64(file, taskFileEntity.getFileType() != FileTypeEnum.NORMAL.getCode());
            // Normal files go as one img_base64 field; the rest are cut into 1000-character pieces
            // named paramContent_0 onward, with paramContentSize as the count, e.g. 2500
            // characters give three pieces of 1000, 1000 and 500.
            if (taskFileEntity.getFileType() == FileTypeEnum.NORMAL.getCode()) {
                paramMap.put("img_base64", fileToBase64);
            } else {
                List<String> fileBase64List = splitStringByLength(fileToBase64, 1000);
                paramMap.put("paramContentSize", fileBase64List.size());
                for (int i = 0; i < fileBase64List.size(); i++) {
                    paramMap.put("paramContent_" + i, fileBase64List.get(i));
                }
            }
        }
        BoundaryResult boundaryResult = sendRequestToBoundaryService.send(paramMap);
        // Success needs a non-null reply with status_code "0"; the boundary task id is taken from
        // the first data entry.
        if (boundaryResult != null && "0".equals(boundaryResult.getStatus_code())) {
            taskFileEntity.setBoundaryTaskId(boundaryResult.getData().get(0).getTask_id());
            taskFileEntity.setFileStatus(FerryTaskFileStatusEnum.FERRY_BEGIN.getCode());
        } else {
            taskFileEntity.setFileStatus(FerryTaskFileStatusEnum.FERRY_FAIL.getCode());
            taskFileEntity.setFerryResult(boundaryResult != null ? boundaryResult.getMsg() : "接口调用失败");
        }
        // The first send turns null into 0 and later sends add one. queryHalfHourNotCompleteList
        // only picks rows below 10, and a row whose count is still null fails that SQL comparison.
        taskFileEntity.setRetryCount(taskFileEntity.getRetryCount() == null ? 0 : taskFileEntity.getRetryCount() + 1);
        updateById(taskFileEntity);
    }

    /**
     * 按指定长度分割字符串
     *
     * @param input  待分割字符串
     * @param length 每段长度
     * @return 分割后的字符串列表
     */
    private List<String> splitStringByLength(String input, int length) {
        List<String> result = new ArrayList<>();
        int start = 0;
        // length must be positive for the loop to advance; an empty input returns an empty list.
        while (start < input.length()) {
            int end = Math.min(start + length, input.length());
            result.add(input.substring(start, end));
            start += length;
        }
        return result;
    }

    /**
     * 查询30分钟之前未完成的队列
     *
     * @return 队列
     */
    public List<FerryTaskFileEntity> queryHalfHourNotCompleteList() {
        // The cutoff is 30 minutes before now.
        Date intervalTime = DateUtil.getBeforeNumMinuteTime(new Date(), 30);
        LambdaQueryChainWrapper<FerryTaskFileEntity> lqw = lambdaQuery();
        // Rows in any state except FERRY_COMPLETE qualify, so failed, pulled and in-flight rows
        // all come back, oldest first, but never the task file.
        lqw.ne(FerryTaskFileEntity::getFileStatus, FerryTaskFileStatusEnum.FERRY_COMPLETE.getCode());
        lqw.ne(FerryTaskFileEntity::getFileType, FileTypeEnum.TASK.getCode());
        lqw.lt(FerryTaskFileEntity::getRetryCount, 10);
        lqw.lt(FerryTaskFileEntity::getCreateTime, intervalTime);
        lqw.orderByAsc(FerryTaskFileEntity::getCreateTime);
        return lqw.list();
    }

}
