/*
 * MyBatis-Plus mapper that gives CRUD on request log entities through inherited BaseMapper methods
 * only.
 */
package com.synefen.ferry.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.ferry.entity.FerryRequestLogEntity;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface FerryRequestLogMapper extends BaseMapper<FerryRequestLogEntity> {
}
