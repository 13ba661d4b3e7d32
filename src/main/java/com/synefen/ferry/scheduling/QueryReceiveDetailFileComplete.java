/*
 * Runs on a configured cron to finish receive tasks whose detail files have all arrived. For each
 * task that FerryReceiveTaskService.queryReceiveDetailFileComplete returns, it merges the files,
 * records the merge, then packages and uploads the result before pushing the data. Upload happens
 * only under the out-prod profile, to one of two targets chosen per task, and pushData runs only
 * when zipAndUpload returns true. Tasks are handled one after another on the scheduler thread, so
 * retry sleeps for one task delay every later task in the list.
 */
package com.synefen.ferry.scheduling;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ZipUtil;

import com.synefen.ferry.common.utils.ObsUtil;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.service.FerryReceiveTaskService;
import com.synefen.ferry.service.RetryService;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * @Description 查询接收任务状态-接收明细文件完成
 */
@Component
public class QueryReceiveDetailFileComplete {
    private final static Logger log = LoggerFactory.getLogger(QueryReceiveDetailFileComplete.class);
    @Autowired
    private FerryReceiveTaskService ferryReceiveTaskService;
    @Autowired
    private RetryService retryService;
    /**
     * Compared by exact string equality in zipAndUpload, so a value that lists several profiles,
     * such as "out-prod,x", does not count as out-prod and upload is skipped.
     */
    @Value("${spring.profiles.active}")
    private String activeProfile;

    @Scheduled(cron = "${scheduling-config.query-receive-detail-file-complete.cron}")
    public void queryReceiveDetailFileComplete(){
        log.info("===================================定时查询接收任务状态-接收明细文件完成===================================");
        //查询接收明细文件完成的接收任务
        List<FerryReceiveTaskEntity> list = ferryReceiveTaskService.queryReceiveDetailFileComplete();
        // A null or empty list only produces the start and end log lines.
        if(CollectionUtil.isNotEmpty(list)){
            // Steps per task run in a fixed order: merge, mark merged, upload, push. Only pushData
            // is wrapped in a try, so an exception from an earlier step leaves the method, and the
            // remaining tasks of this list are not handled in this run.
            for(FerryReceiveTaskEntity receiveTaskEntity : list){
                //任务合并文件
                ferryReceiveTaskService.mergeFile(receiveTaskEntity);
                //更新接受任务状态
                ferryReceiveTaskService.updateTaskStatusMergeFileComplete(receiveTaskEntity.getId());
                //打包上传成功后推送数据
                if(zipAndUpload(receiveTaskEntity)){
                    // 推送失败只记录，不影响本次列表中其他任务
                    try {
                        ferryReceiveTaskService.pushData(receiveTaskEntity.getId());
                    } catch (Exception e) {
                        log.error("接收任务id：{}，推送数据失败，{}", receiveTaskEntity.getId(), e.getMessage(), e);
                    }
                }
            }
        }
        log.info("===================================查询接收任务状态-接收明细文件完成结束===================================");
    }

    /**
     * 仅在out-prod环境下打包并上传（政务外网或OBS），最多重试10次；其他环境直接返回true
     */
    private boolean zipAndUpload(FerryReceiveTaskEntity receiveTaskEntity) {
        if("out-prod".equals(activeProfile)){
            String filePath = receiveTaskEntity.getPackageUrl();
            // The package is compressed once, and the same zip File is reused for every attempt in
            // either branch.
            File zip = ZipUtil.zip(filePath);
            // Null counts like any value other than 1: null or 0 selects the OBS branch, and only
            // 1 selects the retryService upload. The null check also keeps the comparison from
            // unboxing null.
            boolean isPushZw = receiveTaskEntity.getIsPushZw() != null && receiveTaskEntity.getIsPushZw() == 1;
            boolean up = false;
            int uploadCount = 0;
            if (isPushZw) {
                // Up to 10 attempts, with a 2-minute sleep after every failure including the last.
                // Worst case is about 20 minutes on this scheduled thread for a single task; an
                // interrupt ends the attempts.
                while (!up&&uploadCount<10){
                    up = retryService.postToBaiduutilServerUploadFile(receiveTaskEntity, zip);
                    uploadCount++;
                    log.info("第{}次上传到政务外网，上传：{}",uploadCount, up);
                    if(!up){
                        log.info("上传失败，等待2分钟");
                        try {
                            Thread.sleep(2*60*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // 线程被中断（如程序停止）时不再重试
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }else{
                while (!up&&uploadCount<10){
                    // The object key is the package path from the fixed directory marker onward,
                    // with .zip appended. The path must contain that marker, because indexOf would
                    // return -1 and substring(-1) throws.
                    up = ObsUtil.uploadFile(zip, filePath.substring(filePath.indexOf("baidu/")).concat(".zip"));
                    uploadCount++;
                    log.info("第{}次上传OBS，上传：{}",uploadCount, up);
                    if(!up){
                        log.info("上传失败，等待2分钟");
                        try {
                            Thread.sleep(2*60*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // 线程被中断（如程序停止）时不再重试
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            // False after 10 failed attempts or an interrupt, so the caller skips pushData.
            return up;
        }else{
            return true;
        }
    }
}
