package com.synefen.ferry.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.ferry.entity.FerryTaskEntity;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 传输任务,即一个传输周期  Mapper 接口
 * </p>
 *
 */
@Repository
@Mapper
public interface FerryTaskMapper extends BaseMapper<FerryTaskEntity> {
}
