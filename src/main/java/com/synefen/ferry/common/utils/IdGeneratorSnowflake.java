/*
 * Spring bean that hands out 64-bit Snowflake ids from one Hutool generator kept for the bean's
 * lifetime.
 */
package com.synefen.ferry.common.utils;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

import org.springframework.stereotype.Component;

/**
 * 雪花算法id生成器
 */
@Component
public class IdGeneratorSnowflake {

    private final Snowflake snowflake = IdUtil.getSnowflake();

    public long snowflakeId() {
        return snowflake.nextId();
    }
}
