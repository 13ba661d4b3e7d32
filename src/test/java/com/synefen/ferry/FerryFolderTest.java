/*
 * Checks the folder-based ferry, where DETECTION is both the send path and the folder the program
 * scans. detectionReceiveFile turns each zip there into a receive task that is moved to
 * PACKAGE_URL and pushed into IMPORT, and turns each .complete file into completion of the
 * sender's task with that requestId. queryReceiveTaskComplete writes the .complete answer into a
 * subfolder named by date, and queryPutSendComplete resends tasks that have stayed unfinished too
 * long. Tests call these jobs directly, in that order, and use nanoTime suffixes so requestIds
 * differ across runs.
 */
package com.synefen.ferry;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.synefen.ferry.common.emus.FerryReceiveTaskStatusEnum;
import com.synefen.ferry.common.emus.FerryTaskStatusEnum;
import com.synefen.ferry.common.utils.DateUtil;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.entity.FerryTaskEntity;
import com.synefen.ferry.scheduling.DetectionReceiveFile;
import com.synefen.ferry.scheduling.QueryPutSendComplete;
import com.synefen.ferry.scheduling.QueryReceiveTaskComplete;
import com.synefen.ferry.service.FerryReceiveTaskService;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The ferry folder: the program's send path is its own detection folder, so a zip it puts there comes
 * back to it as receiver, and the .complete file it answers with comes back to it as sender.
 */
class FerryFolderTest extends FerryTestBase {

    @Autowired
    DetectionReceiveFile detectionReceiveFile;
    @Autowired
    QueryPutSendComplete queryPutSendComplete;
    @Autowired
    QueryReceiveTaskComplete queryReceiveTaskComplete;
    @Autowired
    FerryReceiveTaskService ferryReceiveTaskService;

    /**
     * Writes "包" plus the requestId into f.txt inside a folder named by the requestId, then zips
     * that folder into the given folder as requestId.zip.
     */
    File zip(File folder, String requestId) {
        File content = FileUtil.writeUtf8String("包" + requestId, new File(ROOT, "zips/" + requestId + "/f.txt"));
        return ZipUtil.zip(content.getParent(), new File(folder, requestId + ".zip").getPath());
    }

    /**
     * Saves a sender task already at PUT_SEND_COMPLETE with both timestamps set to the given date,
     * so tests control its age, and puts its zip in the outbox folder that is its packageUrl.
     */
    FerryTaskEntity sentTask(String requestId, Date updated) {
        FerryTaskEntity task = new FerryTaskEntity();
        task.setId(System.nanoTime());
        task.setRequestId(requestId);
        task.setPackageUrl(new File(ROOT, "outbox").getPath());
        task.setTaskStatus(FerryTaskStatusEnum.PUT_SEND_COMPLETE.getCode());
        task.setCreateTime(updated);
        task.setUpdateTime(updated);
        ferryTaskService.save(task);
        zip(new File(ROOT, "outbox"), requestId);
        return task;
    }

    /**
     * one() expects at most one receive task per requestId.
     */
    FerryReceiveTaskEntity receiveTask(String requestId) {
        return ferryReceiveTaskService.lambdaQuery().eq(FerryReceiveTaskEntity::getRequestId, requestId).one();
    }

    @Test
    void detectedZipsArePushedAndAnsweredWithCompleteFiles() {
        String first = "fa" + System.nanoTime();
        String second = "fb" + System.nanoTime();
        FerryTaskEntity sender = sentTask(first, new Date());
        zip(DETECTION, first);
        zip(DETECTION, second);
        // A name with no extension, which the scan must leave in place.
        FileUtil.writeUtf8String("?", new File(DETECTION, "nodot"));

        detectionReceiveFile.detectionReceiveFile();
        for (String requestId : new String[]{first, second}) {
            FerryReceiveTaskEntity task = receiveTask(requestId);
            assertThat(task.getTaskStatus()).isEqualTo(FerryReceiveTaskStatusEnum.PUSH_DATA.getCode());
            // The package is moved out of DETECTION to PACKAGE_URL + requestId + ".zip", and its
            // content is pushed into IMPORT.
            assertThat(task.getPackageUrl()).isEqualTo(PACKAGE_URL + requestId + ".zip");
            assertThat(new File(task.getPackageUrl())).exists();
            assertThat(new File(IMPORT, requestId + "/f.txt")).hasContent("包" + requestId);
        }
        // Only the extensionless file remains, so both zips were removed from the scanned folder.
        assertThat(DETECTION.list()).containsExactly("nodot");

        // QueryReceiveTaskComplete answers with <requestId>.complete in the send path
        queryReceiveTaskComplete.queryReceiveTaskComplete();
        // The answer goes into a subfolder named by today's date, as formatted by
        // DateUtil.formatDate.
        File complete = new File(DETECTION, DateUtil.formatDate(new Date()) + "/" + first + ".complete");
        assertThat(complete).exists();
        assertThat(receiveTask(first).getTaskStatus()).isEqualTo(FerryReceiveTaskStatusEnum.CALLBACK_COMPLETE.getCode());

        // the .complete file marks the sender's task of that requestId complete
        detectionReceiveFile.detectionReceiveFile();
        FerryTaskEntity done = ferryTaskService.getById(sender.getId());
        assertThat(done.getTaskStatus()).isEqualTo(FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
        assertThat(done.getFerryResult()).isEqualTo("摆渡完成");
        assertThat(complete).doesNotExist();
    }

    @Test
    void aKnownZipIsAnsweredAgainWhenFinishedAndSkippedWhenNot() {
        String finished = "ff" + System.nanoTime();
        String unfinished = "fu" + System.nanoTime();
        // One known requestId is already CALLBACK_COMPLETE and the other is still PUSH_DATA.
        ferryReceiveTaskService.receiveRequest(finished);
        FerryReceiveTaskEntity done = receiveTask(finished);
        done.setTaskStatus(FerryReceiveTaskStatusEnum.CALLBACK_COMPLETE.getCode());
        ferryReceiveTaskService.updateById(done);
        ferryReceiveTaskService.receiveRequest(unfinished);
        FerryReceiveTaskEntity pushing = receiveTask(unfinished);
        pushing.setTaskStatus(FerryReceiveTaskStatusEnum.PUSH_DATA.getCode());
        ferryReceiveTaskService.updateById(pushing);
        zip(DETECTION, finished);
        zip(DETECTION, unfinished);

        detectionReceiveFile.detectionReceiveFile();
        // A zip for a finished task is answered with a new .complete, while one still pushing gets
        // no answer, is not copied to PACKAGE_URL and keeps its status; both zips leave DETECTION.
        assertThat(new File(DETECTION, DateUtil.formatDate(new Date()) + "/" + finished + ".complete")).exists();
        assertThat(new File(DETECTION, DateUtil.formatDate(new Date()) + "/" + unfinished + ".complete")).doesNotExist();
        assertThat(new File(PACKAGE_URL + unfinished + ".zip")).doesNotExist();
        assertThat(receiveTask(unfinished).getTaskStatus()).isEqualTo(FerryReceiveTaskStatusEnum.PUSH_DATA.getCode());
        assertThat(new File(DETECTION, finished + ".zip")).doesNotExist();
        assertThat(new File(DETECTION, unfinished + ".zip")).doesNotExist();
    }

    @Test
    void aTaskUnfinishedForAnHourIsSentAgainIntoTheFolderOfItsDate() {
        // 26 hours back lands on an earlier date than today, so the resend folder can be told
        // apart from today's.
        Date yesterday = new Date(System.currentTimeMillis() - 26 * 3600_000L);
        FerryTaskEntity old = sentTask("fo" + System.nanoTime(), yesterday);
        // Only 50 minutes old, so it must not be resent yet.
        sentTask("fr" + System.nanoTime(), new Date(System.currentTimeMillis() - 50 * 60_000L));
        queryPutSendComplete.queryPutSendComplete();
        // The resent zip goes into the folder of the task's own date, not today's.
        assertThat(new File(DETECTION, DateUtil.formatDate(yesterday) + "/" + old.getRequestId() + ".zip")).exists();
        // Exactly one file in all of DETECTION shows that the 50-minute task was not resent.
        assertThat(FileUtil.loopFiles(DETECTION)).hasSize(1);
    }
}
