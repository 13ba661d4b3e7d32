/*
 * On a configured cron, and only when the pull switch is on, splits the comma-separated region
 * codes from BaiduutilServerConfig and has FerryTaskService create one ferry task per region, in
 * list order. Each region runs in its own try, so a failure is logged and the loop moves on to the
 * next region. Under profiles whose name contains "in", each region is followed by a five-minute
 * pause, so one run can last many minutes.
 */
package com.synefen.ferry.scheduling;

import com.synefen.ferry.configs.BaiduutilServerConfig;
import com.synefen.ferry.configs.FerrySwitchConfig;
import com.synefen.ferry.service.FerryTaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时创建摆渡任务
 *
 * @ClassName: com.synefen.ferry.scheduling.CreateFerryTask
 */
@Component
public class CreateFerryTask {

    private static final Logger log = LoggerFactory.getLogger(CreateFerryTask.class);

    @Autowired
    private FerryTaskService ferryTaskService;
    @Autowired
    private BaiduutilServerConfig baiduutilServerConfig;
    @Autowired
    private FerrySwitchConfig ferrySwitchConfig;

    /**
     *  spring.profiles.active
     */
    @Value("${spring.profiles.active}")
    private String activeProfile;

    /**
     * 按区域创建摆渡任务
     */
    @Scheduled(cron = "${scheduling-config.create-ferry-task.cron}")
    public void createFerryTask() {
        log.info("===================================定时创建摆渡任务===================================");

        // A null switch value counts as off, and the Boolean is unboxed only after the null check.
        if (ferrySwitchConfig.getEnablePull() != null && ferrySwitchConfig.getEnablePull()) {
            log.info("===================================有开启拉取摆渡包===================================");
            String regionCodes = baiduutilServerConfig.getRegionCodes();
            log.info("===================================regionCodes：{}===================================", regionCodes);
            // The parts are not trimmed, so "a, b" passes " b" with its leading space, and an
            // empty string yields one empty code. A null value makes split throw here, outside the
            // per-region try, so the exception leaves this method.
            String[] regionCodeArray = regionCodes.split(",");
            for (String regionCode : regionCodeArray) {
                // The pause sits inside this try, so a region whose creation throws skips its
                // pause and the next region starts at once.
                try {
                    log.info("===================================regionCode：{}===================================", regionCode);
                    ferryTaskService.createFerryTask(regionCode);

                    // This is a substring match, so any profile name containing "in" gets the
                    // pause. It is 300000 ms after every region, including the last. With 3
                    // regions one run blocks for at least 15 minutes. An interrupt (e.g. on
                    // shutdown) ends the run; the next run creates the remaining regions' tasks.
                    if (activeProfile.contains("in")) {
                        log.info("===================================内网，需要等5分钟执行下一个===================================");
                        try {
                            Thread.sleep(1000 * 60 * 5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Catching the interrupt cleared the thread's interrupt flag, so it is
                            // set again for the scheduler thread to see before break leaves the
                            // for loop.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        log.info("===================================5分钟到了===================================");
                    }

                } catch (Exception e) {
                    log.error("regionCode：{}，创建任务出错，{}", regionCode, e.getMessage(), e);
                }
            }
        } else {
            log.info("===================================没有开启拉取摆渡包===================================");
        }

        log.info("===================================创建摆渡任务结束===================================");
    }

}
