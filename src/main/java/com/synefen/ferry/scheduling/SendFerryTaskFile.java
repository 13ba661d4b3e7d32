/*
 * Calls FerryTaskService.sendFerryTaskFile on a cron read from configuration, with a log line
 * before and after the call.
 */
package com.synefen.ferry.scheduling;

import com.synefen.ferry.service.FerryTaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * @Description 调用边界服务执行摆渡任务信息文件
 */
@Component
public class SendFerryTaskFile {
    private final static Logger log = LoggerFactory.getLogger(SendFerryTaskFile.class);
    @Autowired
    private FerryTaskService ferryTaskService;

    /**
     * Any exception from the service propagates out of this method. The closing log line is
     * therefore written only after a normal return.
     */
    @Scheduled(cron = "${scheduling-config.send-ferry-task-file.cron}")
    public void sendFerryTaskFile(){
        log.info("===================================定时调用边界服务执行摆渡任务信息文件===================================");
        //调用边界服务
        ferryTaskService.sendFerryTaskFile();
        log.info("===================================调用边界服务执行摆渡任务信息文件务结束===================================");
    }
}
