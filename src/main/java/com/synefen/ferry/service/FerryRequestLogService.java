/*
 * Writes request-log rows for calls to the boundary service and completes them later. createLog
 * inserts a row with a new Snowflake id and returns that id. The caller later passes the id to
 * updateLogRequestResult to add the reply and the boundary task id.
 */
package com.synefen.ferry.service;

import cn.hutool.core.convert.Convert;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.synefen.ferry.common.utils.IdGeneratorSnowflake;
import com.synefen.ferry.dao.mapper.FerryRequestLogMapper;
import com.synefen.ferry.entity.FerryRequestLogEntity;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 边界服务请求日志 服务类
 */
@Service
public class FerryRequestLogService extends ServiceImpl<FerryRequestLogMapper, FerryRequestLogEntity> {

    @Autowired
    private IdGeneratorSnowflake snowflake;

    /**
     * 记录请求，返回日志id
     */
    public Long createLog(Object ferryTaskId, Object fileId, Object ferryAcceptUrl, String requestParam) {
        FerryRequestLogEntity logEntity = new FerryRequestLogEntity();
        logEntity.setId(snowflake.snowflakeId());
        // Hutool Convert accepts loosely typed values such as numeric strings, and a null input
        // gives null.
        logEntity.setFerryTaskId(Convert.toLong(ferryTaskId));
        logEntity.setFileId(Convert.toLong(fileId));
        logEntity.setFerryAcceptUrl(Convert.toStr(ferryAcceptUrl));
        logEntity.setRequestParam(requestParam);
        logEntity.setCreateTime(new Date());
        logEntity.setUpdateTime(new Date());
        save(logEntity);
        return logEntity.getId();
    }

    /**
     * 记录请求结果
     */
    public void updateLogRequestResult(Long id, String requestResult, String boundaryTaskId) {
        // The entity is new and has only id, result, boundary id and update time set. Under
        // MyBatis-Plus's default not-null update strategy, updateById therefore writes just those
        // columns and leaves the request fields untouched.
        FerryRequestLogEntity logEntity = new FerryRequestLogEntity();
        logEntity.setId(id);
        logEntity.setRequestResult(requestResult);
        logEntity.setBoundaryTaskId(boundaryTaskId);
        logEntity.setUpdateTime(new Date());
        updateById(logEntity);
    }
}
