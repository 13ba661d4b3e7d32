/*
 * Downloads a URL to a local path with Hutool's HTTP client and reports every failure as false
 * instead of throwing.
 */
package com.synefen.ferry.common.utils;

import cn.hutool.core.io.FileUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件工具类
 */
public class FileUtils {

    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * 下载url到path，有文件下载下来时返回true，任何失败返回false
     */
    public static boolean downloadByUrl(String url, String path) {
        try {
            File file = FileUtil.file(path);
            long size = cn.hutool.http.HttpUtil.downloadFile(url, file);
            // A zero-byte download counts as a failure even when the file was created.
            return size > 0 && file.exists();
        } catch (Exception e) {
            log.error("下载文件失败，url：{}，{}", url, e.getMessage(), e);
            return false;
        }
    }
}
