/*
 * Exercises task creation and pull completion on the default profile for region
 * internet-to-govout. It also covers the rules beneath them: windows, retries, split and join, and
 * file typing. Most tests insert rows straight into ferry_task with a chosen status and times,
 * call ferryTaskService.createFerryTask or a scheduled job, and read the rows back through
 * tasks(region). Rows come back oldest first, so get(0) is the seeded row and get(1) is the row
 * the call added. Config beans are changed in place and restored in finally blocks because the
 * Spring context is shared with the other tests.
 */
package com.synefen.ferry;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;

import com.alibaba.fastjson.JSONObject;
import com.synefen.ferry.common.emus.FerryTaskStatusEnum;
import com.synefen.ferry.common.emus.FileTypeEnum;
import com.synefen.ferry.common.utils.FileSpiltMergeUtil;
import com.synefen.ferry.configs.BaiduutilServerConfig;
import com.synefen.ferry.configs.SchedulingConfig;
import com.synefen.ferry.dtos.FerryTaskInfoDto;
import com.synefen.ferry.entity.FerryReceiveTaskEntity;
import com.synefen.ferry.entity.FerryTaskEntity;
import com.synefen.ferry.entity.FerryTaskFileEntity;
import com.synefen.ferry.scheduling.CreateFerryTask;
import com.synefen.ferry.scheduling.QueryPullComplete;
import com.synefen.ferry.service.FerryTaskFileService;
import com.synefen.ferry.service.RetryService;

import java.io.File;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

/**
 * The pull side: CreateFerryTask and QueryPullComplete against the baiduutil stand-in, and the rules
 * they rest on.
 */
class PullTest extends FerryTestBase {

    static final String REGION = "internet-to-govout";

    @Autowired
    CreateFerryTask createFerryTask;
    @Autowired
    QueryPullComplete queryPullComplete;
    @Autowired
    FerryTaskFileService ferryTaskFileService;
    @Autowired
    SchedulingConfig schedulingConfig;
    @Autowired
    BaiduutilServerConfig baiduutilServerConfig;

    static Date minutesAgo(long minutes) {
        // Truncating to the minute keeps windows whole minutes: at 14:37:42, minutesAgo(5) is
        // 14:32:00. A java.sql.Timestamp is a Date, so it can be set on the entity directly.
        return java.sql.Timestamp.valueOf(LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusMinutes(minutes));
    }

    /**
     * The caller sets the status and all four times, so a task can be placed at any age.
     * createTime and updateTime share one value, and createTime is the key tasks() sorts by.
     */
    FerryTaskEntity insertTask(String region, int status, Date created, Date start, Date end) {
        FerryTaskEntity task = new FerryTaskEntity();
        task.setId(System.nanoTime());
        task.setRegionCode(region);
        task.setTaskStatus(status);
        task.setCreateTime(created);
        task.setUpdateTime(created);
        task.setStartTime(start);
        task.setEndTime(end);
        ferryTaskService.save(task);
        return task;
    }

    List<FerryTaskEntity> tasks(String region) {
        // Sorted oldest first by createTime. Seeded rows carry past create times, so they come
        // before the rows the service adds during the test.
        return ferryTaskService.lambdaQuery().eq(FerryTaskEntity::getRegionCode, region).orderByAsc(FerryTaskEntity::getCreateTime).list();
    }

    /**
     * Two files changed at the top of this hour, one larger than max-file-size; CreateFerryTask with a
     * one-minute window.
     */
    FerryTaskEntity createTaskFromTheTopOfTheHour() throws InterruptedException {
        // Waits out minute 0. During that minute a window from the top of the hour to one minute
        // later would still reach now, and such a window is not created.
        while (LocalDateTime.now().getMinute() == 0) {
            Thread.sleep(1000);
        }
        FileUtil.clean(SOURCE);
        // Example: at 15:07 topOfHour is 15:00:00 and both files get 15:00:30, inside the
        // one-minute window from 15:00 to 15:01.
        long topOfHour = java.sql.Timestamp.valueOf(LocalDateTime.now().truncatedTo(ChronoUnit.HOURS)).getTime();
        // The file is well over twice the 1,048,576-byte bound checked in
        // queryPullCompleteRegistersAndSplitsThePackageFiles, so it must be split.
        File big = FileUtil.writeBytes(RandomUtil.randomBytes(2_600_000), new File(SOURCE, "docs/report.pdf"));
        File notes = FileUtil.writeUtf8String("第一行\n第二行\n", new File(SOURCE, "notes.txt"));
        big.setLastModified(topOfHour + 30_000);
        notes.setLastModified(topOfHour + 30_000);
        // A one-minute interval makes the window exactly topOfHour to topOfHour plus 60 s. The
        // finally restores 10 because the bean is shared, and
        // windowsFollowTheLastTaskAndDoubleAfterAnHour expects 10-minute windows.
        schedulingConfig.getCreateFerryTask().setTimeInterval(1);
        try {
            createFerryTask.createFerryTask();
        } finally {
            schedulingConfig.getCreateFerryTask().setTimeInterval(10);
        }
        List<FerryTaskEntity> list = tasks(REGION);
        // With no earlier row for this region, the single task's window must start at the top of
        // this hour.
        assertThat(list).hasSize(1);
        FerryTaskEntity task = list.get(0);
        assertThat(task.getStartTime().getTime()).isEqualTo(topOfHour);
        assertThat(task.getEndTime().getTime()).isEqualTo(topOfHour + 60_000);
        return task;
    }

    @Test
    void createFerryTaskPullsTheFirstWindowFromTheTopOfTheHour() throws InterruptedException {
        FerryTaskEntity task = createTaskFromTheTopOfTheHour();
        assertThat(task.getTaskStatus()).isEqualTo(FerryTaskStatusEnum.BEGIN_PULL.getCode());
        // the pull reached the stand-in, which packaged both files of the window
        File[] packages = new File(ROOT, "baidu/pull/" + REGION).listFiles(File::isDirectory);
        // The stub makes one package directory per pull, and its files keep their paths relative
        // to SOURCE.
        assertThat(packages).hasSize(1);
        assertThat(new File(packages[0], "docs/report.pdf")).exists();
        assertThat(new File(packages[0], "notes.txt")).exists();
    }

    @Test
    void queryPullCompleteRegistersAndSplitsThePackageFiles() throws InterruptedException {
        FerryTaskEntity created = createTaskFromTheTopOfTheHour();
        queryPullComplete.queryPullComplete();

        FerryTaskEntity task = ferryTaskService.getById(created.getId());
        assertThat(task.getTaskStatus()).isEqualTo(FerryTaskStatusEnum.CREATE_TASK_FILE_COMPLETE.getCode());
        // packageUrl is the region folder, and the request id names the subfolder that holds the
        // pulled files.
        assertThat(task.getPackageUrl()).isEqualTo(new File(ROOT, "baidu/pull/" + REGION).getPath());
        // The expected pull-result text carries the count 2, the two source files.
        assertThat(task.getPullResult()).isEqualTo("拉取完成，文件数：2");
        File packageDir = new File(task.getPackageUrl(), task.getRequestId());

        List<FerryTaskFileEntity> files = ferryTaskFileService.queryByTaskId(task.getId());
        FerryTaskFileEntity big = files.stream().filter(f -> f.getFileName().equals("report.pdf")).findFirst().get();
        assertThat(big.getIsSplit()).isEqualTo(1);
        // fileUrl starts with /requestId relative to packageUrl, so packageUrl + fileUrl gives the
        // real path, as the piece paths below are built.
        assertThat(big.getFileUrl()).isEqualTo("/" + task.getRequestId() + "/docs/report.pdf");
        List<FerryTaskFileEntity> pieces = files.stream().filter(f -> f.getFileType() == FileTypeEnum.CHILDREN.getCode()).collect(Collectors.toList());
        // The parent row lists its pieces' ids joined by commas, in the order the rows come back.
        assertThat(pieces.stream().map(FerryTaskFileEntity::getId).map(String::valueOf).collect(Collectors.joining(","))).isEqualTo(big.getSplitFileIds());
        // Pieces are named base-s-N.kfm and numbered from 1.
        assertThat(pieces).extracting(FerryTaskFileEntity::getFileName).containsExactly("report-s-1.kfm", "report-s-2.kfm", "report-s-3.kfm", "report-s-4.kfm");
        // no piece is larger than max-file-size, and joined they give the file back
        File[] pieceFiles = pieces.stream().map(p -> new File(task.getPackageUrl() + p.getFileUrl())).toArray(File[]::new);
        assertThat(pieceFiles).allMatch(f -> f.length() <= 1048576L);
        File joined = new File(ROOT, "joined.pdf");
        // Joining the pieces must reproduce the pulled file byte for byte.
        FileSpiltMergeUtil.join(pieceFiles, joined);
        assertThat(FileUtil.readBytes(joined)).isEqualTo(FileUtil.readBytes(new File(packageDir, "docs/report.pdf")));
        assertThat(files.stream().filter(f -> f.getFileName().equals("notes.txt")).findFirst().get().getFileType()).isEqualTo(FileTypeEnum.TXT.getCode());

        // the task file holds the task and all its file rows, itself included
        File taskFile = new File(packageDir, "FERRY_FILE_" + task.getId() + ".ferry");
        FerryTaskInfoDto info = JSONObject.parseObject(FileUtil.readUtf8String(taskFile), FerryTaskInfoDto.class);
        assertThat(info.getFerryTaskEntity().getId()).isEqualTo(task.getId());
        // Seven rows: report.pdf, its 4 pieces, notes.txt and the task file.
        assertThat(info.getFerryTaskFileEntityList()).hasSize(files.size()).hasSize(7);
    }

    @Test
    void anEmptyWindowEndsWithoutZipAndIsPulledAgainOnce() {
        // With SOURCE empty, the stub has nothing to package for this window.
        FileUtil.clean(SOURCE);
        // The window runs from 50 to 40 minutes ago, and the task was created 5 minutes ago.
        FerryTaskEntity empty = insertTask("empty-region", FerryTaskStatusEnum.BEGIN_PULL.getCode(), minutesAgo(5), minutesAgo(50), minutesAgo(40));
        retryService.postToBaiduutilServerPull(empty);
        ferryTaskService.queryPullIsComplete();
        FerryTaskEntity ended = ferryTaskService.getById(empty.getId());
        assertThat(ended.getTaskStatus()).isEqualTo(FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
        assertThat(ended.getPullResult()).isEqualTo("拉取服务无zip包下载");

        // After the first empty pull, the same window is tried once more instead of moving on.
        ferryTaskService.createFerryTask("empty-region");
        FerryTaskEntity again = tasks("empty-region").get(1);
        assertThat(again.getTaskStatus()).isEqualTo(FerryTaskStatusEnum.BEGIN_PULL.getCode());
        assertThat(again.getStartTime()).isEqualTo(ended.getStartTime());
        assertThat(again.getEndTime()).isEqualTo(ended.getEndTime());
        assertThat(again.getFerryResult()).isEqualTo("最近一次任务无zip包下载，重新摆渡");

        // empty again: the next window follows, the same one is not pulled a third time
        again.setTaskStatus(FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
        again.setPullResult("拉取服务无zip包下载");
        ferryTaskService.updateById(again);
        ferryTaskService.createFerryTask("empty-region");
        // The third task starts where the retried window ended.
        assertThat(tasks("empty-region").get(2).getStartTime()).isEqualTo(again.getEndTime());
    }

    @Test
    void windowsFollowTheLastTaskAndDoubleAfterAnHour() {
        // Created 40 minutes ago and ending 30 minutes ago. The next window starts at its end and
        // spans the default 10 minutes, from 30 to 20 minutes ago.
        FerryTaskEntity recent = insertTask("recent", FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode(), minutesAgo(40), minutesAgo(50), minutesAgo(30));
        ferryTaskService.createFerryTask("recent");
        FerryTaskEntity next = tasks("recent").get(1);
        assertThat(next.getStartTime()).isEqualTo(recent.getEndTime());
        assertThat(next.getEndTime().getTime()).isEqualTo(recent.getEndTime().getTime() + 10 * 60_000);

        // This task ended 180 minutes ago, more than an hour back, so the window doubles to 20
        // minutes: from 180 to 160 minutes ago.
        FerryTaskEntity old = insertTask("old", FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode(), minutesAgo(170), minutesAgo(190), minutesAgo(180));
        ferryTaskService.createFerryTask("old");
        FerryTaskEntity doubled = tasks("old").get(1);
        assertThat(doubled.getStartTime()).isEqualTo(old.getEndTime());
        assertThat(doubled.getEndTime().getTime()).isEqualTo(old.getEndTime().getTime() + 20 * 60_000);

        // a window that would reach now is not created
        insertTask("now", FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode(), minutesAgo(10), minutesAgo(15), minutesAgo(5));
        // The last window ended 5 minutes ago, so a 10-minute window would end 5 minutes in the
        // future and no row is added.
        ferryTaskService.createFerryTask("now");
        assertThat(tasks("now")).hasSize(1);
    }

    @Test
    void anUnfinishedTaskIsReplacedAfterItsWait() {
        // not yet two hours: left alone
        insertTask("young", FerryTaskStatusEnum.PULL_COMPLETE.getCode(), minutesAgo(100), minutesAgo(200), minutesAgo(190));
        ferryTaskService.createFerryTask("young");
        assertThat(tasks("young")).hasSize(1);
        // detail files done: it waits three hours
        insertTask("detail", FerryTaskStatusEnum.FERRY_DETAIL_FILE_COMPLETE.getCode(), minutesAgo(150), minutesAgo(200), minutesAgo(190));
        ferryTaskService.createFerryTask("detail");
        assertThat(tasks("detail")).hasSize(1);

        // pulled over two hours ago: a retry_ferry copy of its package
        FerryTaskEntity stale = insertTask("stale", FerryTaskStatusEnum.PULL_COMPLETE.getCode(), minutesAgo(150), minutesAgo(200), minutesAgo(190));
        File packageDir = FileUtil.mkdir(new File(ROOT, "stale"));
        // The zip named after the old request id is the file that gets copied under the new id.
        FileUtil.writeUtf8String("zip", new File(packageDir, "old1.zip"));
        stale.setRequestId("old1");
        stale.setPackageUrl(packageDir.getPath());
        ferryTaskService.updateById(stale);
        ferryTaskService.createFerryTask("stale");
        List<FerryTaskEntity> list = tasks("stale");
        assertThat(list.get(0).getTaskStatus()).isEqualTo(FerryTaskStatusEnum.FERRY_TASK_COMPLETE.getCode());
        // The old row is closed with a result that starts with the expected prefix. The copy keeps
        // its window and the PULL_COMPLETE status.
        assertThat(list.get(0).getFerryResult()).startsWith("创建时间>=2小时");
        FerryTaskEntity copy = list.get(1);
        assertThat(copy.getTaskStatus()).isEqualTo(FerryTaskStatusEnum.PULL_COMPLETE.getCode());
        assertThat(copy.getPullResult()).isEqualTo("retry_ferry");
        assertThat(copy.getStartTime()).isEqualTo(stale.getStartTime());
        // old1.zip is copied to <new requestId>.zip in the same folder.
        assertThat(new File(packageDir, copy.getRequestId() + ".zip")).hasContent("zip");

        // pulled over two hours ago but its zip never arrived (download failed): pulled again
        FerryTaskEntity lost = insertTask("lost", FerryTaskStatusEnum.PULL_COMPLETE.getCode(), minutesAgo(150), minutesAgo(200), minutesAgo(190));
        lost.setRequestId("lost1");
        lost.setPackageUrl(packageDir.getPath());
        ferryTaskService.updateById(lost);
        ferryTaskService.createFerryTask("lost");
        assertThat(tasks("lost").get(1).getTaskStatus()).isEqualTo(FerryTaskStatusEnum.BEGIN_PULL.getCode());
        assertThat(tasks("lost").get(1).getRequestId()).isNull();

        // still pulling after two hours: pulled again
        insertTask("pulling", FerryTaskStatusEnum.BEGIN_PULL.getCode(), minutesAgo(130), minutesAgo(200), minutesAgo(190));
        ferryTaskService.createFerryTask("pulling");
        FerryTaskEntity repull = tasks("pulling").get(1);
        assertThat(repull.getTaskStatus()).isEqualTo(FerryTaskStatusEnum.BEGIN_PULL.getCode());
        assertThat(repull.getRequestId()).isNull();
    }

    @Test
    void aPullOrPushTheServerRefusesThrowsSoItIsRetried() {
        // Calls the unproxied bean so that no advice wrapped around it, such as a retry, runs, and
        // the first exception reaches the test.
        RetryService target = AopTestUtils.getTargetObject(retryService);
        FerryTaskEntity task = insertTask(REGION, FerryTaskStatusEnum.BEGIN_PULL.getCode(), new Date(), minutesAgo(20), minutesAgo(10));
        // This Api object is the live config bean, so setPullUrl changes what the service calls
        // until the finally restores it.
        BaiduutilServerConfig.Api api = baiduutilServerConfig.getRequestApi(false);
        String pullUrl = api.getPullUrl();
        // the push answer for a package that is not there: {"code":404}
        api.setPullUrl(api.getPushUrl() + "none");
        try {
            assertThatThrownBy(() -> target.postToBaiduutilServerPull(task)).hasMessage("调用摆渡工具服务接口失败");
        } finally {
            api.setPullUrl(pullUrl);
        }
        FerryReceiveTaskEntity receive = new FerryReceiveTaskEntity();
        receive.setRequestId("none");
        // A push for request id "none" gets the same refusal, so it fails with the same message.
        assertThatThrownBy(() -> target.postToBaiduutilServerPush(receive)).hasMessage("调用摆渡工具服务接口失败");
    }

    @Test
    void splitAndJoinReportFailuresAndOrderEveryPieceShape() {
        // a piece that cannot be written fails the split, it does not give part of the pieces
        File dir = FileUtil.mkdir(new File(ROOT, "split"));
        File original = FileUtil.writeBytes(RandomUtil.randomBytes(3000), new File(dir, "data.bin"));
        // A directory in place of piece 2 makes the write of that piece fail.
        FileUtil.mkdir(new File(dir, "data-s-2.kfm"));
        assertThatThrownBy(() -> FileSpiltMergeUtil.splitFile(1000, original)).isInstanceOf(RuntimeException.class);

        // .part pieces join in number order
        File[] parts = new File[12];
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The pieces are written in reverse, 12 down to 1. Plain name order would put
            // big-s-10, 11 and 12 before big-s-2, while the expected text runs from p1; to p12;.
            parts[i] = FileUtil.writeUtf8String("p" + (12 - i) + ";", new File(dir, "big-s-" + (12 - i) + ".part"));
            expected.append("p").append(i + 1).append(";");
        }
        File joined = new File(dir, "big.bin");
        // join returns the bytes written, here the total length of the 12 ASCII texts.
        assertThat(FileSpiltMergeUtil.join(parts, joined)).isEqualTo(expected.length());
        assertThat(joined).hasContent(expected.toString());

        // a missing piece fails the merge: 0, not the size of the pieces before it
        File[] gap = {FileUtil.writeUtf8String("a", new File(dir, "gap-s-1.kfm")), new File(dir, "gap-s-2.kfm")};
        assertThat(FileSpiltMergeUtil.join(gap, new File(dir, "gap.bin"))).isZero();
    }

    @Test
    void filesAreTypedByNameSizeAndSuffix() {
        // Only requestId is set on the object, and the files go under types/types1, so their urls
        // read /types1/name.
        FerryTaskEntity task = insertTask("types", FerryTaskStatusEnum.PULL_COMPLETE.getCode(), new Date(), new Date(), new Date());
        task.setRequestId("types1");
        File dir = FileUtil.mkdir(new File(ROOT, "types/types1"));
        // 2048 characters is large enough that only the name or suffix decides the type. small.pdf
        // holds a single character to exercise the size rule.
        String big = RandomUtil.randomString(2048);
        // Each case is a file name, its content and the expected type.
        Object[][] cases = {
                {"a.sql", big, FileTypeEnum.SQL}, {"b.txt", big, FileTypeEnum.TXT}, {"ok.docx", big, FileTypeEnum.NORMAL},
                {"small.pdf", "x", FileTypeEnum.SPECIAL}, {"报告.pdf", big, FileTypeEnum.SPECIAL}, {"has space.pdf", big, FileTypeEnum.SPECIAL},
                {"data.bin", big, FileTypeEnum.SPECIAL}, {"FERRY_FILE_1.ferry", big, FileTypeEnum.TASK}};
        for (Object[] c : cases) {
            ferryTaskFileService.createFerryTaskFile(task, FileUtil.writeUtf8String((String) c[1], new File(dir, (String) c[0])));
        }
        List<FerryTaskFileEntity> files = ferryTaskFileService.queryByTaskId(task.getId());
        // Sorting by create time, then id, puts the rows in the order the cases were written.
        files.sort(Comparator.comparing(FerryTaskFileEntity::getCreateTime).thenComparing(FerryTaskFileEntity::getId));
        assertThat(files).extracting(FerryTaskFileEntity::getFileType)
                .containsExactlyElementsOf(Arrays.stream(cases).map(c -> ((FileTypeEnum) c[2]).getCode()).collect(Collectors.toList()));
        assertThat(files.get(0).getFileUrl()).isEqualTo("/types1/a.sql");
        // The eighth case, the task file, is expected to have no MD5.
        assertThat(files.get(7).getFileMd5()).isNull();
    }
}
