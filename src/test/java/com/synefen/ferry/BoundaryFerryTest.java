/*
 * Drives the boundary ferry end to end by calling each scheduled job by hand in the order the
 * pipeline needs: pull complete, send task file, take the receive queue, merge and push, then
 * report completion. After each step it checks sender status, receiver status, files on disk or
 * the request log, and polls with await where callbacks land asynchronously. The remaining tests
 * each isolate one rule: queued messages kept after failure, Base64 with and without compression,
 * content pieces joined by index, status-guarded result updates, repeated detail files and refused
 * sends. Database rows, the static queues and the config bean are shared, so tests use nanoTime
 * ids and restore or clear shared state in finally blocks.
 */
package com.synefen.ferry;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.emus.FerryReceiveTaskStatusEnum;
import com.synefen.ferry.common.emus.FerryTaskFileStatusEnum;
import com.synefen.ferry.common.emus.FerryTaskStatusEnum;
import com.synefen.ferry.common.emus.SendBoundaryUrlEnum;
import com.synefen.ferry.common.queue.DetailFileQueue;
import com.synefen.ferry.common.utils.Base64Util;
import com.synefen.ferry.configs.BoundaryServerConfig;
import com.synefen.ferry.dtos.FerryFileCallbackDto;
import com.synefen.ferry.dtos.FerryFileDto;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.entity.FerryReceiveTaskFileEntity;
import com.synefen.ferry.entity.FerryTaskEntity;
import com.synefen.ferry.entity.FerryTaskFileEntity;
import com.synefen.ferry.scheduling.DetailFileCallbackQueueTake;
import com.synefen.ferry.scheduling.DetailFileReceiveQueueTake;
import com.synefen.ferry.scheduling.QueryPullComplete;
import com.synefen.ferry.scheduling.QueryReceiveDetailFileComplete;
import com.synefen.ferry.scheduling.QueryReceiveTaskComplete;
import com.synefen.ferry.scheduling.SendFerryTaskFile;
import com.synefen.ferry.service.FerryReceiveTaskFileService;
import com.synefen.ferry.service.FerryReceiveTaskService;
import com.synefen.ferry.service.FerryTaskFileService;

import java.io.File;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The boundary ferry: the program sends a pulled package through the boundary stand-in to itself as
 * receiver, which stores, merges and pushes it and reports completion.
 */
class BoundaryFerryTest extends FerryTestBase {

    @Autowired
    QueryPullComplete queryPullComplete;
    @Autowired
    SendFerryTaskFile sendFerryTaskFile;
    @Autowired
    DetailFileReceiveQueueTake detailFileReceiveQueueTake;
    @Autowired
    DetailFileCallbackQueueTake detailFileCallbackQueueTake;
    @Autowired
    QueryReceiveDetailFileComplete queryReceiveDetailFileComplete;
    @Autowired
    QueryReceiveTaskComplete queryReceiveTaskComplete;
    @Autowired
    FerryTaskFileService ferryTaskFileService;
    @Autowired
    FerryReceiveTaskService ferryReceiveTaskService;
    @Autowired
    FerryReceiveTaskFileService ferryReceiveTaskFileService;
    @Autowired
    BoundaryServerConfig boundaryServerConfig;

    /**
     * Reads the task fresh from the database on every call, so the await lambdas below see status
     * changes made by callbacks.
     */
    int senderStatus(Long id) {
        return ferryTaskService.getById(id).getTaskStatus();
    }

    /**
     * Returns the first receive task linked to the sender's id, or null while the receiver has not
     * created one yet.
     */
    FerryReceiveTaskEntity receiveTask(Long ferryTaskId) {
        List<FerryReceiveTaskEntity> list = ferryReceiveTaskService.lambdaQuery().eq(FerryReceiveTaskEntity::getFerryTaskId, ferryTaskId).list();
        return list.isEmpty() ? null : list.get(0);
    }

    @Test
    void aPulledPackageIsFerriedMergedPushedAndReportedComplete() throws InterruptedException {
        // Empties SOURCE so only the two files written below are pulled; leftovers would change
        // the file and request counts asserted later.
        FileUtil.clean(SOURCE);
        // Two million random bytes make big.pdf large enough that the merge step later has to
        // remove a docs/big-s-1.kfm piece, while a.sql stays a small text file.
        FerryTaskEntity task = pullTaskForFilesChangedHalfAnHourAgo("internet-to-govout",
                FileUtil.writeBytes(RandomUtil.randomBytes(2_000_000), new File(SOURCE, "docs/big.pdf")),
                FileUtil.writeUtf8String("数据", new File(SOURCE, "a.sql")));
        // Run once synchronously; the task must be at CREATE_TASK_FILE_COMPLETE before
        // sendFerryTaskFile will pick it up.
        queryPullComplete.queryPullComplete();
        FerryTaskEntity pulled = ferryTaskService.getById(task.getId());
        assertThat(pulled.getTaskStatus()).isEqualTo(FerryTaskStatusEnum.CREATE_TASK_FILE_COMPLETE.getCode());
        // The sender's copy of the package, used below as the reference bytes for the merged files
        // on the receiving side.
        File packageDir = new File(pulled.getPackageUrl(), pulled.getRequestId());

        // SendFerryTaskFile: the task file reaches the receiver, which calls back; then the detail files go
        sendFerryTaskFile.sendFerryTaskFile();
        // Counts only detail-file requests that already have a logged answer, so the wait ends
        // once all 5 responses are back, not merely once the requests are sent.
        await("detail files sent", () -> jdbc.queryForObject("SELECT COUNT(*) FROM ferry_request_log WHERE request_result IS NOT NULL"
                + " AND ferry_accept_url = '/api/receive/ferry/detail/file'", Integer.class) == 5);
        FerryReceiveTaskEntity received = receiveTask(task.getId());
        // Six files: the task file plus the 5 detail files counted in the log above.
        assertThat(received.getFileTotalCount()).isEqualTo(6);
        // A range, because the detail-file callbacks may or may not have been processed by the
        // time this runs.
        assertThat(senderStatus(task.getId())).isBetween(FerryTaskStatusEnum.FERRY_DETAIL_FILE_BEGIN.getCode(), FerryTaskStatusEnum.FERRY_DETAIL_FILE_COMPLETE.getCode());

        // DetailFileReceiveQueueTake (also on its own fixed cron): each detail file stored with its md5, called back
        detailFileReceiveQueueTake.queueTake();
        // The receiver reaching RECEIVE_DETAIL_FILE_COMPLETE is awaited first; the sender's status
        // follows from the receiver's callbacks.
        await("receiver has every detail file", () -> receiveTask(task.getId()).getTaskStatus() == FerryReceiveTaskStatusEnum.RECEIVE_DETAIL_FILE_COMPLETE.getCode());
        await("sender's detail files complete", () -> senderStatus(task.getId()) == FerryTaskStatusEnum.FERRY_DETAIL_FILE_COMPLETE.getCode());
        List<FerryReceiveTaskFileEntity> receivedFiles = ferryReceiveTaskFileService.lambdaQuery().eq(FerryReceiveTaskFileEntity::getTaskId, received.getId()).list();
        // Only unsplit files that are not of type 1 are compared; for each of the 4, the md5 the
        // sender recorded must equal the md5 computed on receipt.
        assertThat(receivedFiles).filteredOn(f -> f.getIsSplit() == 0 && f.getFileType() != 1)
                .hasSize(4).allMatch(f -> f.getFileMd5().equals(f.getReceiveFileMd5()));

        // QueryReceiveDetailFileComplete: the split file merged, the package pushed
        queryReceiveDetailFileComplete.queryReceiveDetailFileComplete();
        // The receiver keeps the package under PACKAGE_URL in a folder named by the same requestId
        // as the sender's package folder.
        File receivedDir = new File(PACKAGE_URL, pulled.getRequestId());
        assertThat(FileUtil.readBytes(new File(receivedDir, "docs/big.pdf"))).isEqualTo(FileUtil.readBytes(new File(packageDir, "docs/big.pdf")));
        assertThat(FileUtil.readBytes(new File(receivedDir, "a.sql"))).isEqualTo(FileUtil.readBytes(new File(packageDir, "a.sql")));
        // The split piece must be gone after the merge, leaving only the whole file.
        assertThat(new File(receivedDir, "docs/big-s-1.kfm")).doesNotExist();
        assertThat(receiveTask(task.getId()).getTaskStatus()).isEqualTo(FerryReceiveTaskStatusEnum.PUSH_DATA.getCode());
        // The pushed package appears under IMPORT, also in a folder named by the requestId.
        assertThat(new File(IMPORT, pulled.getRequestId() + "/docs/big.pdf")).exists();

        // QueryReceiveTaskComplete: the push result read, the sender told
        queryReceiveTaskComplete.queryReceiveTaskComplete();
        assertThat(receiveTask(task.getId()).getTaskStatus()).isEqualTo(FerryReceiveTaskStatusEnum.CALLBACK_COMPLETE.getCode());
        await("sender's task complete", () -> senderStatus(task.getId()) == FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
        // The sender's ferryResult must be exactly the receiver's receiveResult, which starts with
        // "导入完成".
        assertThat(ferryTaskService.getById(task.getId()).getFerryResult()).startsWith("导入完成").isEqualTo(receiveTask(task.getId()).getReceiveResult());

        // every boundary request stands in the log with its answer: 6 files, 6 callbacks and the completion
        List<Map<String, Object>> requests = jdbc.queryForList("SELECT request_result, boundary_task_id FROM ferry_request_log");
        // 13 entries = 6 file sends + 6 callbacks + 1 completion; each must carry a
        // boundary_task_id and an answer whose status_code is "0".
        assertThat(requests).hasSize(13).allMatch(r -> r.get("boundary_task_id") != null
                && "0".equals(JSONObject.parseObject((String) r.get("request_result")).getString("status_code")));
    }

    @Test
    void aQueuedMessageThatFailsWaitsForTheNextRun() {
        // The ids "x" and "y" match no task, so this message cannot be processed.
        DetailFileQueue.DETAIL_FILE_RECEIVE_QUEUE.add("{\"ferryTaskId\":\"x\",\"fileId\":\"y\",\"fileType\":3}");
        // A message that is not JSON at all, which the callback taker cannot parse.
        DetailFileQueue.DETAIL_FILE_CALLBACK_QUEUE.add("not json");
        try {
            // The takers must return within 10 s after a failure rather than block waiting on the
            // queue.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                detailFileReceiveQueueTake.queueTake();
                detailFileCallbackQueueTake.queueTake();
            });
            // Both failed messages must still be queued for the next run; the callback message
            // must come back unchanged.
            assertThat(DetailFileQueue.DETAIL_FILE_RECEIVE_QUEUE).hasSize(1);
            assertThat(DetailFileQueue.DETAIL_FILE_CALLBACK_QUEUE).containsExactly("not json");
        } finally {
            // The queues are static and shared by every test, so they are emptied even when an
            // assertion fails.
            DetailFileQueue.DETAIL_FILE_RECEIVE_QUEUE.clear();
            DetailFileQueue.DETAIL_FILE_CALLBACK_QUEUE.clear();
        }
    }

    @Test
    void base64IsCompressedForEveryTypeButNormalAndRestoredBothWays() {
        // Repeated text, so the compressed and plain encodings differ in content.
        byte[] bytes = "摆渡内容摆渡内容摆渡内容".getBytes();
        File file = FileUtil.writeBytes(bytes, new File(ROOT, "b64/in.txt"));
        String compressed = Base64Util.fileToBase64(file, true);
        String plain = Base64Util.fileToBase64(file, false);
        assertThat(Base64.getDecoder().decode(plain)).isEqualTo(bytes);
        // A compressed result decodes to bytes starting with the gzip header 0x1f 0x8b, while the
        // plain one decodes straight to the original bytes.
        assertThat(Base64.getDecoder().decode(compressed)).startsWith((byte) 0x1f, (byte) 0x8b);
        // The flag passed to base64ToFile must match the one used when encoding; each round trip
        // must restore the original bytes, into a new subfolder.
        assertThat(FileUtil.readBytes(Base64Util.base64ToFile(compressed, new File(ROOT, "b64/new/c.txt").getPath(), true))).isEqualTo(bytes);
        assertThat(FileUtil.readBytes(Base64Util.base64ToFile(plain, new File(ROOT, "b64/new/p.txt").getPath(), false))).isEqualTo(bytes);
    }

    @Test
    void contentPiecesAreJoinedInOrder() {
        JSONObject raw = new JSONObject();
        StringBuilder expected = new StringBuilder();
        // Pieces are put in reverse, 11 down to 0, so putFileContent must join them by index, not
        // by insertion order.
        for (int i = 11; i >= 0; i--) {
            raw.put("paramContent_" + i, "p" + i + ";");
        }
        for (int i = 0; i < 12; i++) {
            expected.append("p").append(i).append(";");
        }
        // With 12 pieces a string sort of the keys would put paramContent_10 and _11 after _1; the
        // expected result "p0;p1;...;p11;" rules out both wrong orders.
        raw.put("paramContentSize", 12);
        FerryFileDto dto = new FerryFileDto();
        dto.putFileContent(raw.toJSONString());
        assertThat(dto.getImg_base64()).isEqualTo(expected.toString());
    }

    /**
     * Saves a non-split file of type 3 with the given status; System.nanoTime gives ids that
     * differ between calls and runs.
     */
    FerryTaskFileEntity fileOf(FerryTaskEntity task, int status) {
        FerryTaskFileEntity file = new FerryTaskFileEntity();
        file.setId(System.nanoTime());
        file.setTaskId(task.getId());
        file.setFileStatus(status);
        file.setIsSplit(0);
        file.setFileType(3);
        file.setCreateTime(new Date());
        ferryTaskFileService.save(file);
        return file;
    }

    /**
     * A callback reporting the file as FERRY_COMPLETE with the result "摆渡完成".
     */
    FerryFileCallbackDto callback(FerryTaskFileEntity file) {
        FerryFileCallbackDto dto = new FerryFileCallbackDto();
        dto.setFileId(file.getId().toString());
        dto.setFileStatus(FerryTaskFileStatusEnum.FERRY_COMPLETE.getCode());
        dto.setFerryResult("摆渡完成");
        return dto;
    }

    @Test
    void resultsChangeOnlyFromTheStatusTheyFollow() {
        FerryTaskEntity task = new FerryTaskEntity();
        task.setId(System.nanoTime());
        // CREATE_TASK_FILE_COMPLETE means the task file has not yet been sent.
        task.setTaskStatus(FerryTaskStatusEnum.CREATE_TASK_FILE_COMPLETE.getCode());
        ferryTaskService.save(task);
        FerryTaskFileEntity taskFile = fileOf(task, FerryTaskFileStatusEnum.FERRY_BEGIN.getCode());
        // a task-file callback before the task file was sent changes nothing
        assertThat(ferryTaskService.updateFerryTaskFileResult(callback(taskFile))).isNull();
        // Only after the task moves to FERRY_TASK_FILE_BEGIN does the same callback take effect,
        // returning the task id and advancing the task.
        task.setTaskStatus(FerryTaskStatusEnum.FERRY_TASK_FILE_BEGIN.getCode());
        ferryTaskService.updateById(task);
        assertThat(ferryTaskService.updateFerryTaskFileResult(callback(taskFile))).isEqualTo(task.getId());
        assertThat(senderStatus(task.getId())).isEqualTo(FerryTaskStatusEnum.FERRY_TASK_FILE_COMPLETE.getCode());

        // a failed detail file keeps its result; the task waits for the pending one
        FerryTaskFileEntity failed = fileOf(task, FerryTaskFileStatusEnum.FERRY_FAIL.getCode());
        FerryTaskFileEntity pending = fileOf(task, FerryTaskFileStatusEnum.FERRY_BEGIN.getCode());
        ferryTaskService.sendFerryDetailFile(task.getId());
        ferryTaskService.updateFerryDetailFileResult(callback(failed));
        assertThat(ferryTaskFileService.getById(failed.getId()).getFileStatus()).isEqualTo(FerryTaskFileStatusEnum.FERRY_FAIL.getCode());
        // With one file still FERRY_BEGIN, the completion check leaves the task at
        // FERRY_DETAIL_FILE_BEGIN.
        ferryTaskService.updateFerryDetailFileComplete(task.getId());
        assertThat(senderStatus(task.getId())).isEqualTo(FerryTaskStatusEnum.FERRY_DETAIL_FILE_BEGIN.getCode());
        // Once the pending file is called back, the same check advances the task to
        // FERRY_DETAIL_FILE_COMPLETE.
        ferryTaskService.updateFerryDetailFileResult(callback(pending));
        ferryTaskService.updateFerryDetailFileComplete(task.getId());
        assertThat(senderStatus(task.getId())).isEqualTo(FerryTaskStatusEnum.FERRY_DETAIL_FILE_COMPLETE.getCode());

        // the receiver starts detail files only after it called back the task file
        FerryReceiveTaskEntity receive = new FerryReceiveTaskEntity();
        receive.setId(System.nanoTime());
        receive.setFerryTaskId(task.getId());
        receive.setTaskStatus(FerryReceiveTaskStatusEnum.INIT_TASK_INFO.getCode());
        ferryReceiveTaskService.save(receive);
        // The receive task is still INIT_TASK_INFO, so the request to start detail files is
        // ignored.
        ferryReceiveTaskService.updateTaskStatusReceiveDetailFileBegin(task.getId());
        assertThat(receiveTask(task.getId()).getTaskStatus()).isEqualTo(FerryReceiveTaskStatusEnum.INIT_TASK_INFO.getCode());
    }

    @Test
    void aRepeatedDetailFileIsIgnored() {
        // The fileUrl is appended directly to PACKAGE_URL to form the stored path.
        FerryReceiveTaskFileEntity file = new FerryReceiveTaskFileEntity();
        file.setId(System.nanoTime());
        file.setFileUrl("/repeat/one.txt");
        file.setFileType(5);
        file.setFileStatus(1);
        ferryReceiveTaskFileService.save(file);
        String first = Base64Util.fileToBase64(FileUtil.writeUtf8String("first", new File(ROOT, "repeat/first.txt")), true);
        String second = Base64Util.fileToBase64(FileUtil.writeUtf8String("second", new File(ROOT, "repeat/second.txt")), true);
        // The first content is stored and true is returned; the second call for the same file
        // returns false and leaves the file holding "first".
        assertThat(ferryReceiveTaskFileService.receiveTaskDetailFile(file.getId(), first)).isTrue();
        assertThat(ferryReceiveTaskFileService.receiveTaskDetailFile(file.getId(), second)).isFalse();
        assertThat(new File(PACKAGE_URL + "repeat/one.txt")).hasContent("first");
    }

    @Test
    void aRefusedSendMarksTheFileFailed() {
        FerryTaskEntity task = new FerryTaskEntity();
        task.setId(System.nanoTime());
        task.setRegionCode("internet-to-govout");
        task.setPackageUrl(ROOT.getPath());
        ferryTaskService.save(task);
        FerryTaskFileEntity file = fileOf(task, FerryTaskFileStatusEnum.PULL_COMPLETE.getCode());
        file.setFileUrl("/refused/none.txt");
        String role = boundaryServerConfig.getRoleCode();
        // An unknown role code makes the send be refused; the config bean is shared, so the
        // original code is put back in finally.
        boundaryServerConfig.setRoleCode("X");
        try {
            ferryTaskFileService.ferryFileToBoundary(file, SendBoundaryUrlEnum.SEND_DETAIL_FILE);
        } finally {
            boundaryServerConfig.setRoleCode(role);
        }
        FerryTaskFileEntity failed = ferryTaskFileService.getById(file.getId());
        // The refusal marks the file FERRY_FAIL with a result starting "未知的角色" and leaves
        // retryCount at zero.
        assertThat(failed.getFileStatus()).isEqualTo(FerryTaskFileStatusEnum.FERRY_FAIL.getCode());
        assertThat(failed.getFerryResult()).startsWith("未知的角色");
        assertThat(failed.getRetryCount()).isZero();
    }
}
