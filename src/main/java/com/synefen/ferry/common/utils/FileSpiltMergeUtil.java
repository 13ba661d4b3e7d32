/*
 * Splits a large file into numbered pieces in its own directory and joins such pieces back into
 * one file. splitFile names each piece <base>-s-<n> with a .kfm or .part suffix, and join sorts
 * its inputs by that n before concatenating them, so the two work together only while that naming
 * is kept. splitFile throws a RuntimeException on failure, while join reports failure by returning
 * 0.
 */
package com.synefen.ferry.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件拆分合并工具类
 */
public class FileSpiltMergeUtil {
    private static final Logger log = LoggerFactory.getLogger(FileSpiltMergeUtil.class);

    /**
     * 根据文件大小拆分为多个文件
     */
    public static List<String> splitFile(long maxSize, File original) {
        log.info("文件：{}，开始拆分", original.getAbsolutePath());
        // The base name drops only the last extension, so data.tar.gz becomes data.tar and its
        // pieces are named data.tar-s-1.kfm, data.tar-s-2.kfm and so on.
        String name = original.getName();
        //去掉拓展名
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        name += "-s-";
        // 每个子文件取最大大小的80%
        long size = (long) (maxSize * 0.8);
        File directory = original.getParentFile();
        List<String> childrenFilePathList = new ArrayList<>();
        int count = 1;
        try (FileInputStream fis = new FileInputStream(original);) {
            // When a piece fits in one byte array, one buffer of size bytes is reused for every
            // piece; with maxSize 10,000,000 the piece size is 8,000,000, so a 20,000,000-byte
            // file yields pieces of 8,000,000, 8,000,000 and 4,000,000 bytes.
            if (size <= Integer.MAX_VALUE - 8) {
                byte[] bytes = new byte[(int) size];
                while (fis.available() != 0) {
                    int readSize = fis.read(bytes);
                    File outFile = new File(directory, name + count++ + ".kfm");
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        // Only readSize bytes are written, so the last, shorter piece carries no
                        // stale bytes left in the reused buffer.
                        fos.write(bytes, 0, readSize);
                    }
                    log.info("拆分出文件：{}", outFile.getName());
                    childrenFilePathList.add(outFile.getAbsolutePath());
                }
            } else {
                // Pieces too large for one array are filled in chunks of Integer.MAX_VALUE - 8
                // bytes while sum, the number of bytes still owed to this piece, stays above that
                // limit.
                while (fis.available() != 0) {
                    File outFile = new File(directory, name + count++ + ".part");
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        long sum = size;
                        while (sum > Integer.MAX_VALUE - 8 && fis.available() != 0) {
                            byte[] bytes = new byte[Integer.MAX_VALUE - 8];
                            int readSize = fis.read(bytes);
                            sum -= readSize;
                            fos.write(bytes, 0, readSize);
                        }
                        // The remaining sum bytes complete the piece; this step is skipped when
                        // the input is already exhausted.
                        if (fis.available() != 0) {
                            byte[] bytes = new byte[(int) sum];
                            int readSize = fis.read(bytes);
                            fos.write(bytes, 0, readSize);
                        }
                    }
                    log.info("拆分出文件：{}", outFile.getName());
                    childrenFilePathList.add(outFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // 拆分失败时抛出异常，不返回只拆了一部分的文件列表
            log.error("文件：{}，拆分异常：{}", original.getAbsolutePath(), e.getMessage(), e);
            throw new RuntimeException("文件拆分异常", e);
        }
        return childrenFilePathList;
    }


    /**
     * 合并文件
     */
    public static long join(File[] files, File target) {
        // The result is the summed length of the input files. It is 0 when files is null or empty,
        // when target is null, or when merging fails.
        long size = 0L;
        if (files == null || files.length == 0) {
            return size;
        }
        if (target == null) {
            return size;
        }
        // Missing parent directories of target are created so that the output stream can open; an
        // existing target is overwritten.
        if (!target.getParentFile().exists()) {
            target.getParentFile().mkdirs();
        }
        // 按文件名中"-s-"后的序号排序
        Arrays.sort(files, (File f1, File f2) -> {
            String name1 = f1.getName();
            String name2 = f2.getName();

            // Names must end in -s-<n> followed by a suffix such as .kfm or .part; for example,
            // a-s-12.kfm yields 12. Any other shape makes parseInt throw.
            int index1 = Integer.parseInt(name1.substring(name1.indexOf("-s-") + 3, name1.lastIndexOf(".")));
            int index2 = Integer.parseInt(name2.substring(name2.indexOf("-s-") + 3, name2.lastIndexOf(".")));
            // The sort runs before the try block, so a NumberFormatException from a badly named
            // file escapes join instead of making it return 0.
            return index1 - index2;
        });
        try (FileOutputStream fos = new FileOutputStream(target)) {
            for (File file : files) {
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    while (fileInputStream.available() != 0) {
                        byte[] bytes = new byte[1024];
                        int readSize = fileInputStream.read(bytes);
                        fos.write(bytes, 0, readSize);
                    }
                }
                // The returned total adds each input's length on disk rather than counting the
                // bytes actually copied.
                size += file.length();
            }
        } catch (IOException e) {
            // 合并异常时返回0，调用方据此记为合并失败
            log.error("合并文件异常：{}", e.getMessage(), e);
            return 0L;
        }
        return size;
    }

    public static void main(String[] args) {

    }


}
