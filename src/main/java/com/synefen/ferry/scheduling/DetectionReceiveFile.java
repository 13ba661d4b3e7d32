/*
 * On a cron schedule, takes a Redisson distributed lock so that only one instance at a time scans
 * the configured detection directory, recursively through Hutool's loopFiles, for incoming ferry
 * files. The part of each file name before its first dot is the request id. A ".complete" file
 * marks the matching sending task complete. Any other file registers or looks up a receive task
 * and, by that task's status, is delivered and pushed, answered again with a completion file, or
 * skipped. A file is deleted once handled, but a file whose handling throws is kept and seen again
 * next run.
 */
package com.synefen.ferry.scheduling;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;

import com.synefen.ferry.common.emus.FerryReceiveTaskStatusEnum;
import com.synefen.ferry.common.utils.ObsUtil;
import com.synefen.ferry.configs.ReceiveConfig;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.service.FerryReceiveTaskService;
import com.synefen.ferry.service.FerryTaskService;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时检测接收摆渡文件
 *
 * @ClassName: com.synefen.ferry.scheduling.DetectionReceiveFile
 */
@Component
public class DetectionReceiveFile {

    private static final Logger log = LoggerFactory.getLogger(DetectionReceiveFile.class);

    @Autowired
    private FerryReceiveTaskService ferryReceiveTaskService;
    @Autowired
    private ReceiveConfig receiveConfig;
    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private FerryTaskService ferryTaskService;

    /**
     *  spring.profiles.active
     */
    @Value("${spring.profiles.active}")
    private String activeProfile;

    /**
     * 定时检测接收摆渡文件
     */
    @Scheduled(cron = "${scheduling-config.detection-receive-file.cron}")
    public void detectionReceiveFile() {
        log.info("===================================定时检测接收摆渡文件===================================");

        //定义当前定时任务的key
        String lockKey = "REDISSON_LOCK_DETECTION_RECEIVE_FILE";

        log.info("检测接收摆渡文件， lockKey：{}，取锁中.....", lockKey);
        //获取锁
        RLock lock = redissonClient.getLock(lockKey);
        //设置自动过期时间为15分钟
        lock.lock(15 * 60, TimeUnit.SECONDS);
        log.info("取到锁");
        try {
            //查询指定文件夹下的文件
            List<File> fileList = FileUtil.loopFiles(receiveConfig.getDetectionUrl());
            if (CollectionUtil.isNotEmpty(fileList)) {

                //循环处理新的摆渡文件
                log.info("检测到新文件，个数：{}", fileList.size());
                for (File file : fileList) {
                    String fileName = file.getName();
                    try {
                        log.info("新文件，fileName：{}", fileName);

                        // The id runs up to the first dot, so "r1.zip" and "r1.zip.complete" both
                        // give "r1". A name without a dot makes substring throw; the per-file
                        // catch logs it and the file is never deleted.
                        String requestId = fileName.substring(0,fileName.indexOf("."));
                        log.info("新文件，requestId：{}", requestId);

                        //根据后缀名判断是否为完成通知
                        if (fileName.contains(".complete")) {
                            // contains matches ".complete" anywhere in the name, not only as the
                            // final suffix.
                            log.info("摆渡任务执行成功通知");
                            //更新发送状态
                            ferryTaskService.updateFerryTaskComplete(requestId);

                        } else {

                            // receiveRequest returns the receive task for this id, and its status
                            // decides the branch below.
                            FerryReceiveTaskEntity ferryReceiveTaskEntity = ferryReceiveTaskService.receiveRequest(requestId);
                            if (ferryReceiveTaskEntity.getTaskStatus().intValue() == FerryReceiveTaskStatusEnum.RECEIVE_REQUEST.getCode()) {
                                log.info("requestId：{}，是新增接收任务", requestId);

                                // Only profiles containing "out" split by request id; all others
                                // always copy to the task's package URL.
                                if (activeProfile.contains("out")) {
                                    log.info("政务接收文件后");
                                    //requestId含zw的摆渡到政务网，否则摆渡到互联网

                                    if (requestId.contains("zw")) {
                                        log.info("摆渡到政务网，也是直接复制");
                                        // The true argument overwrites an existing target, so a
                                        // repeated delivery replaces the earlier copy.
                                        FileUtil.copy(file, new File(ferryReceiveTaskEntity.getPackageUrl()), true); //直接复制过去
                                    } else {
                                        log.info("摆渡到互联网，需要上传obs");
                                        // The object key is "baidu/push/" plus the full file name,
                                        // e.g. "r1.zip" becomes "baidu/push/r1.zip"; the package
                                        // URL is not used on this path.
                                        ObsUtil.uploadFile(file, "baidu/push/".concat(fileName));
                                    }
                                } else {
                                    log.info("内网接收文件后，直接复制");
                                    FileUtil.copy(file, new File(ferryReceiveTaskEntity.getPackageUrl()), true); //直接复制过去
                                }

                                log.info("执行推送数据");
                                // Reached only after the copy or upload returns; if either throws,
                                // the push is skipped and the file stays for the next run.
                                ferryReceiveTaskService.pushData(ferryReceiveTaskEntity.getId());
                            } else if (ferryReceiveTaskEntity.getTaskStatus().intValue() == FerryReceiveTaskStatusEnum.FERRY_COMPLETE.getCode()
                                    || ferryReceiveTaskEntity.getTaskStatus().intValue() == FerryReceiveTaskStatusEnum.CALLBACK_COMPLETE.getCode() ) {
                                //需要返回.complete文件
                                log.info("requestId：{}，是已接收任务，需要重新返回complete文件", requestId);
                                // A request for an already ferried or called-back task gets its
                                // completion file again, so the sender can still learn the
                                // outcome.
                                ferryReceiveTaskService.sendCompleteFile(ferryReceiveTaskEntity);
                            } else {
                                // Any other status only logs, yet the file is still deleted below,
                                // so a repeat that arrives mid-ferry is dropped.
                                log.info("requestId：{}，未完成摆渡，跳过", requestId);
                            }
                        }
                        // Deletion follows all three outcomes, so a handled file is not processed
                        // twice.
                        FileUtil.del(file); //删除文件
                    } catch (Exception e) {
                        log.error("检测文件：{}，出错，{}", fileName, e.getMessage(), e);
                    }
                }
            }else {
                log.info("无新摆渡进来的文件");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("检测接收摆渡文件异常，{}", e.getMessage(), e);
        } finally {

            // Unlocks only while this thread still holds the lock, e.g. not after the 15-minute
            // lease has run out.
            if (lock.isHeldByCurrentThread()) {
                //释放锁
                lock.unlock();
            }

            // This line is logged even when the lease had already run out and nothing was
            // unlocked.
            log.info("检测接收摆渡文件，lockKey：{}，解锁", lockKey);
        }

        log.info("===================================定时检测接收摆渡文件结束===================================");
    }

}
