/*
 * Converts a file to Base64 text and back, optionally gzip-compressing before encoding. A round
 * trip restores the original bytes only when both calls use the same isCompress value.
 */
package com.synefen.ferry.common.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import java.io.File;
import java.util.Base64;

/**
 * 文件与Base64互转，isCompress 为 true 时编码前gzip压缩、解码后解压
 */
public class Base64Util {

    public static String fileToBase64(File file, boolean isCompress) {
        byte[] bytes = FileUtil.readBytes(file);
        if (isCompress) {
            bytes = ZipUtil.gzip(bytes);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 写入path（自动创建文件夹），返回文件
     */
    public static File base64ToFile(String base64, String path, boolean isCompress) {
        // Steps run in the reverse order of fileToBase64: decode Base64 first, then ungzip.
        byte[] bytes = Base64.getDecoder().decode(base64);
        if (isCompress) {
            bytes = ZipUtil.unGzip(bytes);
        }
        return FileUtil.writeBytes(bytes, path);
    }
}
