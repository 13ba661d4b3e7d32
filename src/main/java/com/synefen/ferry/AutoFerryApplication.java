package com.synefen.ferry;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Scheduling, retry and async support are switched on here, and MyBatis mappers are found only
 * under com.synefen.ferry.dao.mapper.
 */
@SpringBootApplication
@EnableScheduling
@EnableRetry
@EnableAsync
@MapperScan("com.synefen.ferry.dao.mapper")
public class AutoFerryApplication {
    public static void main(String[] args) {
        SpringApplication.run(AutoFerryApplication.class, args);
    }
}
