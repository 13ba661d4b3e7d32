package com.synefen.ferry.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.ferry.entity.FerryReceiveOperateLogEntity;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * <p>
 *  Mapper 接口
 * </p>
 */
@Repository
@Mapper

public interface FerryReceiveOperateLogMapper extends BaseMapper<FerryReceiveOperateLogEntity> {


}
