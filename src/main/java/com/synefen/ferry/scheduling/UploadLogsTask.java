/*
 * Every hour at minute 59, on profiles whose name contains "out", uploads the current info and
 * error logs to OBS under a path built from the profile; other profiles only log. The run that
 * falls in hour 0 also uploads the previous day's rolled info and error logs. Files that do not
 * exist are skipped.
 */
package com.synefen.ferry.scheduling;

import cn.hutool.core.date.DateUtil;

import com.synefen.ferry.common.utils.ObsUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时放日志到互联网
 *
 * @ClassName: com.synefen.ferry.scheduling.UploadLogsTask
 */
@Component
public class UploadLogsTask {

    private static final Logger log = LoggerFactory.getLogger(UploadLogsTask.class);

    /**
     * spring.profiles.active
     */
    @Value("${spring.profiles.active}")
    private String activeProfile;

    /**
     * 上传日志文件到obs
     */
    @Scheduled(cron = "0 59 */1 * * ?")
    public void uploadLogs() {
        log.info("===================================上传日志任务，用于互联网排查问题===================================");

        if (activeProfile.contains("out")) {
            log.info("政务网，需要上传日志文件");

            // The region is the profile name from its fifth character on, e.g. "out-gd" gives
            // "gd". A profile shorter than four characters, such as "out", makes substring throw
            // and ends the run.
            String region = activeProfile.substring(4);

            // The key has no leading slash, e.g. "data/logs/auto-ferry/gd".
            String obsLogPath = "data/logs/auto-ferry/" + region;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            log.info("当前时间：{}，当前时间点：{}", DateUtil.formatDateTime(calendar.getTime()), hour);

            // The cron fires at 00:59, so this branch runs once a day.
            if (hour == 0) { //获取当前时间是几点，为0点时上传前一天日志
                log.info("当前时间是0点，需要上传昨天的日志");
                //前一天info日志
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1);
                // Calendar is lenient, so subtracting one from day 1 of the year rolls over to the
                // last day of the previous year. formatDate writes yyyy-MM-dd, giving
                // "/data/logs/auto-ferry/info-yyyy-MM-dd.0.log".
                String infoLog = "/data/logs/auto-ferry/info-".concat(DateUtil.formatDate(calendar.getTime())).concat(".0.log");
                File infoLogFile = new File(infoLog);
                if (infoLogFile.exists()) {
                    log.info("需要上传昨天的info日志：{}", infoLog);
                    // substring(21) strips the 21-character "/data/logs/auto-ferry", so the key
                    // becomes "data/logs/auto-ferry/gd/info-yyyy-MM-dd.0.log".
                    ObsUtil.uploadFile(infoLogFile,  obsLogPath + infoLog.substring(21));
                }

                //前一天error日志
                String errorLog = "/data/logs/auto-ferry/auto-ferry-error-".concat(DateUtil.formatDate(calendar.getTime())).concat(".0.log");
                File errorLogFile = new File(errorLog);
                if (errorLogFile.exists()) {
                    log.info("需要上传昨天的error日志：{}", errorLog);
                    // Built the same way as the info key, giving
                    // "data/logs/auto-ferry/gd/auto-ferry-error-yyyy-MM-dd.0.log".
                    ObsUtil.uploadFile(errorLogFile,  obsLogPath + errorLog.substring(21));
                }
            }

            //今天info日志
            File infoLogFile = new File("/data/logs/auto-ferry/info.log");
            // The current logs use the same key every hour, so each upload targets the object
            // written an hour earlier.
            if (infoLogFile.exists()) {
                ObsUtil.uploadFile(infoLogFile, obsLogPath + "/info.log");
            }

            //今天error日志
            File errorLogFile = new File("/data/logs/auto-ferry/error.log");
            if (errorLogFile.exists()) {
                ObsUtil.uploadFile(errorLogFile, obsLogPath + "/error.log");
            }

        } else {
            log.info("内网，不需要上传日志文件");
        }

        log.info("===================================上传日志任务结束===================================");
    }

}
