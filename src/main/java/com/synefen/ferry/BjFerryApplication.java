package com.synefen.ferry;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 摆渡程序启动类
 */

@SpringBootApplication
@EnableScheduling
@EnableRetry
@EnableAsync
@MapperScan("com.synefen.ferry.dao.mapper")
public class BjFerryApplication {

    /**
     * Mapper interfaces are scanned only in com.synefen.ferry.dao.mapper, and scheduling, retry and
     * async annotations take effect across the whole application.
     */
    public static void main(String[] args) {
        SpringApplication.run(BjFerryApplication.class, args);
    }

}
