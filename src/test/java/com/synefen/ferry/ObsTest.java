/*
 * Runs the out-prod profile on port 18082, which gives it a Spring context separate from the other
 * tests and turns on the OBS routes. Each test fabricates its starting state, calls one scheduled
 * job or utility directly, and checks the files that result. pulledAndRemovedLocally runs a real
 * pull and then deletes the local package. receivedPackage writes a package folder and inserts a
 * receive task at RECEIVE_DETAIL_FILE_COMPLETE. The checked files lie in the OBS stub's folder and
 * in the baiduutil import and upload folders.
 */
package com.synefen.ferry;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.synefen.ferry.common.emus.FerryReceiveTaskStatusEnum;
import com.synefen.ferry.common.emus.FerryTaskStatusEnum;
import com.synefen.ferry.common.utils.FileUtils;
import com.synefen.ferry.common.utils.ObsUtil;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.entity.FerryTaskEntity;
import com.synefen.ferry.scheduling.DetectionReceiveFile;
import com.synefen.ferry.scheduling.QueryPullComplete;
import com.synefen.ferry.scheduling.QueryReceiveDetailFileComplete;
import com.synefen.ferry.scheduling.UploadLogsTask;
import com.synefen.ferry.service.FerryReceiveTaskService;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Profile out-prod: packages and logs go through OBS (the OBS stand-in, with the real SDK) or the
 * baiduutil server's download and upload.
 */
@SpringBootTest(classes = BjFerryApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"server.port=18082", "spring.profiles.active=out-prod"})
class ObsTest extends FerryTestBase {

    @Autowired
    QueryPullComplete queryPullComplete;
    @Autowired
    QueryReceiveDetailFileComplete queryReceiveDetailFileComplete;
    @Autowired
    DetectionReceiveFile detectionReceiveFile;
    @Autowired
    UploadLogsTask uploadLogsTask;
    @Autowired
    FerryReceiveTaskService ferryReceiveTaskService;

    File object(String key) {
        // Maps an object key to the file the test expects under OBS/ferry. The baiduutil stub was
        // given this same folder as its obs-dir.
        return new File(OBS, "ferry/" + key);
    }

    FerryTaskEntity pulledAndRemovedLocally(String region) {
        // Clearing SOURCE leaves only this region's single file in the window.
        FileUtil.clean(SOURCE);
        FerryTaskEntity task = pullTaskForFilesChangedHalfAnHourAgo(region, FileUtil.writeUtf8String("内容", new File(SOURCE, region + ".txt")));
        ferryTaskService.queryPullIsComplete();
        // The row is reloaded to read the packageUrl and requestId that the completion query
        // stored.
        task = ferryTaskService.getById(task.getId());
        // the package is only where it is downloaded from
        FileUtil.del(new File(task.getPackageUrl()));
        return task;
    }

    @Test
    void packagesAreDownloadedFromObsOrThePullDownloadUrlAndUnzipped() {
        FerryTaskEntity internet = pulledAndRemovedLocally("internet-to-intranet");
        FerryTaskEntity gov = pulledAndRemovedLocally("govin-to-govout");
        // With the gov object deleted, the pull download URL is the only place left to fetch that
        // package. The internet package can still come from OBS, and both must still end up
        // unzipped.
        FileUtil.del(object("baidu/pull/govin-to-govout"));
        queryPullComplete.queryPullComplete();
        for (FerryTaskEntity task : new FerryTaskEntity[]{internet, gov}) {
            assertThat(ferryTaskService.getById(task.getId()).getTaskStatus()).isEqualTo(FerryTaskStatusEnum.CREATE_TASK_FILE_COMPLETE.getCode());
            // The unzipped file sits at packageUrl/requestId/region.txt, the name it was given
            // when it was written into SOURCE.
            assertThat(new File(task.getPackageUrl(), task.getRequestId() + "/" + task.getRegionCode() + ".txt")).hasContent("内容");
        }
    }

    FerryReceiveTaskEntity receivedPackage(String requestId, int isPushZw) {
        // The file is written under PACKAGE_URL/requestId, the folder also stored as packageUrl,
        // so the job finds data to zip there.
        FileUtil.writeUtf8String("收到的" + requestId, new File(PACKAGE_URL + requestId, "data.txt"));
        FerryReceiveTaskEntity task = new FerryReceiveTaskEntity();
        task.setId(System.nanoTime());
        task.setRequestId(requestId);
        // The values 0 and 1 select the two routes that
        // theReceiverUploadsItsZippedPackageAndPushesIt checks.
        task.setIsPushZw(isPushZw);
        task.setPackageUrl(PACKAGE_URL + requestId);
        task.setTaskStatus(FerryReceiveTaskStatusEnum.RECEIVE_DETAIL_FILE_COMPLETE.getCode());
        ferryReceiveTaskService.save(task);
        return task;
    }

    @Test
    void theReceiverUploadsItsZippedPackageAndPushesIt() {
        String obsRequest = "obs" + System.nanoTime();
        String govRequest = "gov" + System.nanoTime();
        FerryReceiveTaskEntity toObs = receivedPackage(obsRequest, 0);
        FerryReceiveTaskEntity toGov = receivedPackage(govRequest, 1);
        queryReceiveDetailFileComplete.queryReceiveDetailFileComplete();
        // isPushZw 0 is expected as an OBS object under baidu/push. isPushZw 1 is expected in
        // ROOT/baidu/upload, the baiduutil stub's upload folder.
        assertThat(ZipUtil.unzipFileBytes(object("baidu/push/" + obsRequest + ".zip"), "data.txt")).isEqualTo(("收到的" + obsRequest).getBytes());
        assertThat(ZipUtil.unzipFileBytes(new File(ROOT, "baidu/upload/" + govRequest + ".zip"), "data.txt")).isEqualTo(("收到的" + govRequest).getBytes());
        for (FerryReceiveTaskEntity task : new FerryReceiveTaskEntity[]{toObs, toGov}) {
            assertThat(ferryReceiveTaskService.getById(task.getId()).getTaskStatus()).isEqualTo(FerryReceiveTaskStatusEnum.PUSH_DATA.getCode());
            // Both routes end with the stub importing the package into IMPORT/requestId, where the
            // original text must come back.
            assertThat(new File(IMPORT, task.getRequestId() + "/data.txt")).hasContent("收到的" + task.getRequestId());
        }
    }

    @Test
    void aDetectedZipGoesToObsUnlessItIsForTheGovernmentNetwork() {
        String internet = "det" + System.nanoTime();
        // Only the gov id ends in zw. The test expects that suffix to keep the zip out of OBS and
        // in PACKAGE_URL.
        String gov = "det" + System.nanoTime() + "zw";
        for (String requestId : new String[]{internet, gov}) {
            // Each zip holds one f.txt whose content is its request id. It is built under
            // ROOT/zips and dropped into DETECTION.
            ZipUtil.zip(FileUtil.writeUtf8String(requestId, new File(ROOT, "zips/" + requestId + "/f.txt")).getParent(),
                    new File(DETECTION, requestId + ".zip").getPath());
        }
        detectionReceiveFile.detectionReceiveFile();
        assertThat(object("baidu/push/" + internet + ".zip")).exists();
        assertThat(new File(PACKAGE_URL + internet + ".zip")).doesNotExist();
        assertThat(object("baidu/push/" + gov + ".zip")).doesNotExist();
        assertThat(new File(PACKAGE_URL + gov + ".zip")).exists();
        // The job must empty the detection folder whichever route each zip took.
        assertThat(DETECTION.list()).isEmpty();
    }

    @Test
    void theLogFilesLandInTheRegionFolder() {
        // Removing the prefix first means the existence checks prove this upload, not an earlier
        // call.
        FileUtil.del(object("data/logs/auto-ferry/prod"));
        uploadLogsTask.uploadLogs();
        assertThat(object("data/logs/auto-ferry/prod/info.log")).exists();
        assertThat(object("data/logs/auto-ferry/prod/error.log")).exists();
    }

    @Test
    void aFailedDownloadOrUploadReportsFalse() {
        File target = new File(ROOT, "failed/x.zip");
        // Three failure kinds are checked: a missing OBS key, a download URL the stub has nothing
        // for, and a local file that does not exist. Each one returns false instead of throwing,
        // and the failed upload leaves no object behind.
        assertThat(ObsUtil.downloadFile(target.getPath(), "baidu/pull/none/x.zip")).isFalse();
        assertThat(FileUtils.downloadByUrl("http://127.0.0.1:19100/pull/download/none", target.getPath())).isFalse();
        assertThat(ObsUtil.uploadFile(new File(ROOT, "failed/missing.zip"), "baidu/push/missing.zip")).isFalse();
        assertThat(object("baidu/push/missing.zip")).doesNotExist();
    }
}
