/*
 * Manages the receive-side records for the individual detail files of a ferry task. A record is
 * built from the sending side's file entity with the same id and file status 1. It moves to status
 * 2 when receiveTaskDetailFile writes its Base64 content to disk, and callbackToBoundary can then
 * report it to the boundary service. The query methods read these records by task, split flag,
 * status, id list or age.
 */
package com.synefen.ferry.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.crypto.digest.MD5;

import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.synefen.ferry.common.emus.FerryTaskFileStatusEnum;
import com.synefen.ferry.common.emus.FileTypeEnum;
import com.synefen.ferry.common.emus.SendBoundaryUrlEnum;
import com.synefen.ferry.common.utils.Base64Util;
import com.synefen.ferry.common.utils.DateUtil;
import com.synefen.ferry.common.utils.IdGeneratorSnowflake;
import com.synefen.ferry.configs.ReceiveConfig;
import com.synefen.ferry.dao.mapper.FerryReceiveTaskFileMapper;
import com.synefen.ferry.dtos.FerryFileCallbackDto;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.entity.FerryReceiveTaskFileEntity;
import com.synefen.ferry.entity.FerryTaskFileEntity;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 接收明细文件信息表(FerryReceiveTaskFile)
 *
 */
@Service
public class FerryReceiveTaskFileService extends ServiceImpl<FerryReceiveTaskFileMapper, FerryReceiveTaskFileEntity> {
    private final static Logger log = LoggerFactory.getLogger(FerryReceiveTaskFileService.class);
    @Autowired
    private ReceiveConfig receiveConfig;
    @Autowired
    private SendRequestToBoundaryService sendRequestToBoundaryService;
    @Autowired
    private IdGeneratorSnowflake snowflake;

    /**
     * @Description 根据摆渡任务明细文件信息生成接收任务明细文件信息
     * @params [receiveTaskEntity, ferryTaskFileEntity]
     */
    public FerryReceiveTaskFileEntity createFerryReceiveTaskFile(FerryReceiveTaskEntity receiveTaskEntity,
                                                                 FerryTaskFileEntity ferryTaskFileEntity ){
        // Nothing is saved here; the caller must persist the returned entity.
        FerryReceiveTaskFileEntity receiveTaskFileEntity = new FerryReceiveTaskFileEntity();
        // Same-named properties are copied first, so the setters below override any copied id,
        // task id, statuses and timestamps.
        BeanUtils.copyProperties(ferryTaskFileEntity,receiveTaskFileEntity);
        // Keeps the sending side's file id, so callbackToBoundary later reports the file under
        // that same id.
        receiveTaskFileEntity.setId(ferryTaskFileEntity.getId());
        receiveTaskFileEntity.setTaskId(receiveTaskEntity.getId());
        // Status 1 is the state that countNotCompleteByTaskId counts and that
        // receiveTaskDetailFile moves to 2.
        receiveTaskFileEntity.setFileStatus(1);
        receiveTaskFileEntity.setMergeStatus(1);
        receiveTaskFileEntity.setCreateTime(new Date());
        receiveTaskFileEntity.setUpdateTime(new Date());
        return receiveTaskFileEntity;
    }

    /**
     * @Description 接收明细文件
     * @params [id,base64]
     * @return boolean
     */
    @Transactional
    public boolean receiveTaskDetailFile(Long id,String base64){
        // A missing id or a null file status throws NullPointerException on the next line.
        FerryReceiveTaskFileEntity receiveTaskFileEntity = getById(id);
        // Status 2 means the file was already received, so a repeated delivery returns false and
        // leaves the stored record and the file untouched.
        if(receiveTaskFileEntity.getFileStatus().intValue() == 2){
            log.info("该明细文件已经接收了");
            return false;
        }
        //将base64字符串转化为文件存储到磁盘
        if(StringUtils.isNotBlank(base64)){
            // The target path is a plain concatenation of the configured package root and the
            // record's fileUrl, so any separator must come from one of them. The last argument is
            // true for every file type except NORMAL.
            File file = Base64Util.base64ToFile(base64,receiveConfig.getPackageUrl().concat(receiveTaskFileEntity.getFileUrl()),receiveTaskFileEntity.getFileType().intValue() != FileTypeEnum.NORMAL.getCode());
            receiveTaskFileEntity.setReceiveFileMd5(MD5.create().digestHex16(file));
        }
        receiveTaskFileEntity.setReceiveResult("接收完成");
        receiveTaskFileEntity.setFileStatus(2);
        receiveTaskFileEntity.setMergeStatus(1);
        receiveTaskFileEntity.setUpdateTime(new Date());
        // The transaction covers only this database update, so a file already written to disk
        // stays there if the update fails.
        updateById(receiveTaskFileEntity);
        return true;
    }

    /**
     * @Description 根据接收任务id查询未摆渡完成的文件数
     * @params [taskId]
     * @return long
     */
    public long countNotCompleteByTaskId(Long taskId){
        LambdaQueryChainWrapper<FerryReceiveTaskFileEntity> lqw = lambdaQuery();
        // Counts only rows of this task with isSplit 0 that are still at status 1. Zero means no
        // non-split file of the task is still waiting.
        lqw.eq(FerryReceiveTaskFileEntity::getTaskId,taskId);
        lqw.eq(FerryReceiveTaskFileEntity::getIsSplit,0);
        lqw.eq(FerryReceiveTaskFileEntity::getFileStatus, 1);
        return lqw.count();
    }

    /**
     * @Description 接收完回调边界
     * @params [id, urlEnum]
     */
    @Transactional
    public void callbackToBoundary(Long id,SendBoundaryUrlEnum urlEnum){
        // The record is only read, not checked or updated. An unknown id gives null, which fails
        // at getId below.
        FerryReceiveTaskFileEntity receiveTaskFileEntity = getById(id);
        FerryFileCallbackDto callbackDto = new FerryFileCallbackDto();
        callbackDto.setFerry_accept_url(urlEnum.getValue());
        callbackDto.setFileId(receiveTaskFileEntity.getId().toString());
        // FERRY_COMPLETE is sent regardless of the stored file status.
        callbackDto.setFileStatus(FerryTaskFileStatusEnum.FERRY_COMPLETE.getCode());
        callbackDto.setFerryResult("摆渡完成");
        // beanToMap turns the DTO's properties into a map keyed by property name, which is the
        // form send takes.
        sendRequestToBoundaryService.send(BeanUtil.beanToMap(callbackDto));
    }

    /**
     * @Description 根据任务id查询已摆渡完成的明细文件集合
     * @params [taskId]
     * @return java.util.List<com.synefen.ferry.entity.FerryReceiveTaskFileEntity>
     */
    public List<FerryReceiveTaskFileEntity> queryFerryCompleteList(Long taskId){

        LambdaQueryChainWrapper<FerryReceiveTaskFileEntity> lqw = lambdaQuery();
        // Uses the opposite split flag to countNotCompleteByTaskId: rows with isSplit 1 that have
        // reached status 2.
        lqw.eq(FerryReceiveTaskFileEntity::getTaskId,taskId);
        lqw.eq(FerryReceiveTaskFileEntity::getIsSplit,1);
        lqw.eq(FerryReceiveTaskFileEntity::getFileStatus, 2);
        return lqw.list();
    }

    /**
     * @Description 根据ids查询
     * @params [ids]
     * @return java.util.List<com.synefen.ferry.entity.FerryReceiveTaskFileEntity>
     */
    public List<FerryReceiveTaskFileEntity> queryByIds(List<Long> ids){
        LambdaQueryChainWrapper<FerryReceiveTaskFileEntity> lqw = lambdaQuery();
        // Row order is whatever the database returns, not the order of ids, and ids without a row
        // are simply absent.
        lqw.in(FerryReceiveTaskFileEntity::getId,ids);
        return lqw.list();
    }

    /**
     * 查询创建时间早于30分钟前、文件状态不为1的明细文件，按创建时间升序
     */
    public List<FerryReceiveTaskFileEntity> queryHalfHourNotCompleteList() {
        // The cutoff is now minus 30 minutes. At 10:00 it is 9:30, so a status-2 row created at
        // 9:29 is returned and one created at 9:31 is not.
        Date intervalTime = DateUtil.getBeforeNumMinuteTime(new Date(), 30);
        LambdaQueryChainWrapper<FerryReceiveTaskFileEntity> lqw = lambdaQuery();
        // Under SQL inequality, rows whose file status is null are also left out.
        lqw.ne(FerryReceiveTaskFileEntity::getFileStatus, 1);
        lqw.lt(FerryReceiveTaskFileEntity::getCreateTime, intervalTime);
        lqw.orderByAsc(FerryReceiveTaskFileEntity::getCreateTime);
        return lqw.list();
    }
}
