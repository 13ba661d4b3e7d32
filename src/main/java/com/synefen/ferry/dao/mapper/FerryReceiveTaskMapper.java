package com.synefen.ferry.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 数据接收任务  Mapper 接口
 * </p>
 *
 */
@Repository
@Mapper
public interface FerryReceiveTaskMapper extends BaseMapper<FerryReceiveTaskEntity> {

}
