/*
 * Shared fixture for the integration tests. A static block creates a fresh temporary root with its
 * source and detection folders and launches three Python stub servers before Spring builds the
 * context. The dynamic property source then points the datasource, folders, boundary, OBS and
 * baiduutil URLs at those stubs and disables every listed scheduled job. Before each test the
 * detection folder and five ferry tables are emptied. Subclasses seed pull tasks with
 * pullTaskForFilesChangedHalfAnHourAgo and poll asynchronous results with await.
 */
package com.synefen.ferry;

import cn.hutool.core.io.FileUtil;

import com.synefen.ferry.common.emus.FerryTaskStatusEnum;
import com.synefen.ferry.entity.FerryTaskEntity;
import com.synefen.ferry.service.FerryTaskService;
import com.synefen.ferry.service.RetryService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program against MariaDB (database ferry_test) and Redis, with the stand-ins of stubs/ started on
 * their own ports. One instance plays sender and receiver: the boundary stand-in sends both roles to it,
 * and its send path is its own detection folder. No job is scheduled; the tests call them.
 */
@SpringBootTest(classes = BjFerryApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "server.port=18081")
public abstract class FerryTestBase {

    /**
     * System.nanoTime gives each JVM run its own root folder, so files from an earlier run are not
     * picked up. Every other folder hangs under this root, and the stub logs are written here too.
     */
    protected static final File ROOT = FileUtil.mkdir(new File(System.getProperty("java.io.tmpdir"), "ferry-test-" + System.nanoTime()));
    protected static final File SOURCE = new File(ROOT, "source");
    protected static final File IMPORT = new File(ROOT, "import");
    protected static final File OBS = new File(ROOT, "obs");
    protected static final File DETECTION = new File(ROOT, "detection");
    /**
     * The trailing slash lets callers append a request id directly, as in PACKAGE_URL + requestId.
     * The same path is handed to the baiduutil stub as its push directory.
     */
    protected static final String PACKAGE_URL = new File(ROOT, "baidu/push").getPath() + "/";
    /**
     * Holds the started stub processes so the shutdown hook can destroy them when the JVM exits.
     */
    private static final List<Process> STUBS = new ArrayList<>();

    static {
        // Runs at class load, before the Spring context starts, so the stubs are launched before
        // any bean calls them. The folders are created first because their paths are passed to the
        // stubs.
        FileUtil.mkdir(SOURCE);
        FileUtil.mkdir(DETECTION);
        startStub("baiduutil", "--port", "19100", "--source", SOURCE.getPath(), "--root", ROOT.getPath(),
                "--push-dir", PACKAGE_URL, "--import-dir", IMPORT.getPath(), "--obs-dir", new File(OBS, "ferry").getPath());
        // Both role URLs are fixed to port 18081, the server.port set on this class.
        startStub("boundary", "--port", "19200", "--role", "A=http://127.0.0.1:18081", "--role", "B=http://127.0.0.1:18081");
        startStub("obs", "--port", "19300", "--dir", OBS.getPath());
        // Without this hook the Python processes would outlive the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> STUBS.forEach(Process::destroy)));
    }

    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected FerryTaskService ferryTaskService;
    @Autowired
    protected RetryService retryService;

    /**
     * Files changed half an hour ago, and a BEGIN_PULL task whose window holds them, pulled from the
     * baiduutil stand-in.
     */
    protected FerryTaskEntity pullTaskForFilesChangedHalfAnHourAgo(String region, File... files) {
        // Example: at 12:00:00 the files are stamped 11:30:00 and the window runs from 11:29:00 to
        // 11:31:00, one minute either side, so every file falls inside it.
        long changed = System.currentTimeMillis() - 30 * 60_000;
        for (File file : files) {
            file.setLastModified(changed);
        }
        FerryTaskEntity task = new FerryTaskEntity();
        task.setId(System.nanoTime());
        task.setRegionCode(region);
        task.setStartTime(new Date(changed - 60_000));
        task.setEndTime(new Date(changed + 60_000));
        task.setTaskStatus(FerryTaskStatusEnum.BEGIN_PULL.getCode());
        task.setCreateTime(new Date());
        ferryTaskService.save(task);
        // The pull is sent right after the row is saved, so the returned task has already been
        // requested from the stub. Callers then query completion themselves.
        retryService.postToBaiduutilServerPull(task);
        return task;
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // Spring calls these suppliers when the context starts, and the static folder fields are
        // already set by then.
        registry.add("spring.datasource.url", () -> "jdbc:mariadb://127.0.0.1:3306/ferry_test");
        registry.add("ferry-dir", ROOT::getPath);
        registry.add("receive-config.detection-url", DETECTION::getPath);
        registry.add("ferry-channel-config.send-path", DETECTION::getPath);
        registry.add("boundary-server-config.api.send-url", () -> "http://127.0.0.1:19200/send");
        registry.add("obs.endpoint", () -> "http://127.0.0.1:19300");
        for (String job : new String[]{"create-ferry-task", "query-pull-complete", "send-ferry-task-file", "detection-receive-file",
                "query-receive-detail-file-complete", "query-receive-task-complete", "query-put-send-complete"}) {
            // A cron of "-" disables the scheduled method in Spring, so these jobs run only when a
            // test calls them directly.
            registry.add("scheduling-config." + job + ".cron", () -> "-");
        }
        // Both API groups get the same stub URLs, so whichever group the program picks reaches
        // port 19100. push-url ends in a slash so an id can be appended, as PullTest does with
        // "none".
        for (String api : new String[]{"api", "govout-api"}) {
            String prefix = "baiduutil-server-config." + api + ".";
            registry.add(prefix + "pull-url", () -> "http://127.0.0.1:19100/pull");
            registry.add(prefix + "push-url", () -> "http://127.0.0.1:19100/push/");
            registry.add(prefix + "pull-query-result-url", () -> "http://127.0.0.1:19100/pull/query");
            registry.add(prefix + "pull-download-result-url", () -> "http://127.0.0.1:19100/pull/download/");
            registry.add(prefix + "push-query-result-url", () -> "http://127.0.0.1:19100/push/query/");
            registry.add(prefix + "push-upload-url", () -> "http://127.0.0.1:19100/push/upload");
        }
    }

    @BeforeEach
    void cleanTablesAndFolder() {
        // Only the detection folder is cleaned here. SOURCE and the package folders keep their
        // files between tests, so a test that needs an empty source cleans it itself.
        FileUtil.clean(DETECTION);
        for (String table : new String[]{"ferry_task", "ferry_task_file", "ferry_receive_task", "ferry_receive_task_file", "ferry_request_log"}) {
            jdbc.update("DELETE FROM " + table);
        }
    }

    private static void startStub(String name, String... args) {
        // The script path is relative, so the tests must run with the project root, where stubs/
        // lives, as the working directory.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/" + name + "/server.py"));
        command.addAll(List.of(args));
        try {
            // stdout and stderr are merged into ROOT/<name>.log, which is where a stub's failure
            // output ends up.
            STUBS.add(new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File(ROOT, name + ".log")).start());
            // A fixed 300 ms pause gives each stub time to bind its port; nothing polls for
            // readiness.
            Thread.sleep(300);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in " + name + " did not start", e);
        }
    }

    /**
     * Waits up to 60 seconds for an asynchronous step of the program.
     */
    protected static void await(String what, Supplier<Boolean> condition) throws InterruptedException {
        // 600 tries of 100 ms make the 60 seconds. The condition is checked before the first
        // sleep, so a condition that is already true returns at once. A null result counts as
        // false.
        for (int i = 0; i < 600; i++) {
            if (Boolean.TRUE.equals(condition.get())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }
}
