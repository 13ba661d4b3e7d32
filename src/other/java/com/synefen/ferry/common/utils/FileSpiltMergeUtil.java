/*
 * Splits a file into numbered piece files in its own directory and joins such pieces back into one
 * file. splitFile names each piece after the original with "-s-" plus a counter from 1, and
 * returns the absolute paths in write order. Pieces end in ".kfm", or ".part" when the piece size
 * exceeds 2147483639 bytes. join sorts pieces by that counter and appends them to the target.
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

public class FileSpiltMergeUtil {
    private static final Logger log = LoggerFactory.getLogger(FileSpiltMergeUtil.class);

    public static void main(String[] args) {
    }

    /**
     * 文件拆分
     */
    public static List<String> splitFile(long maxSize,
            File original) {
        log.info("文件：{}，开始拆分", original.getAbsolutePath());
        String name = original.getName();
        // Drops the extension and adds the piece marker, e.g. "report.txt" becomes "report-s-". A
        // name with no dot makes substring throw here, outside the try, so that exception is not
        // wrapped.
        name = name.substring(0, name.lastIndexOf(".")) + "-s-";
        // Each piece holds 80% of maxSize, truncated: with maxSize 1000 a 2000-byte file becomes
        // pieces of 800, 800 and 400 bytes, report-s-1.kfm to report-s-3.kfm.
        long size = (long) (maxSize * 0.8);
        File directory = original.getParentFile();
        List<String> childrenFilePathList = new ArrayList<>();
        // One counter numbers the pieces in either branch, so names run 1, 2, 3 in write order.
        int count = 1;
        // 拆分失败时抛出异常，不返回只拆了一部分的文件列表
        try (FileInputStream fis = new FileInputStream(original)) {
            //当文件块的单位值小于等于2147483639时
            if (size <= 2147483639) {
                //声明一个字节集合
                byte[] bytes = new byte[(int) size];
                //声明读取了的字节数量
                int readSize;
                //当文件中的字节是否已经读完了
                while (fis.available() != 0) {
                    //表示读取了当前总字节量的0-size之间的字节
                    readSize = fis.read(bytes);
                    // Pieces are numbered from 1 until the whole file is written.
                    File outFile = new File(directory, name + count++ + ".kfm");
                    // The piece is closed before its path is logged and added to the list.
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        //写入一块文件
                        fos.write(bytes, 0, readSize);
                    }
                    log.info("拆分出文件：{}", outFile.getName());
                    childrenFilePathList.add(outFile.getAbsolutePath());
                }
            } else { //文件块单位值大于2147483639
                while (fis.available() != 0) { //当文件中的字节是否已经读完了
                    // These larger pieces take ".part"; join sorts them the same way, since it
                    // reads only the number before the last dot.
                    File outFile = new File(directory, name + count++ + ".part");
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        //先声明要读取字节集合的大小为文件块的最大值
                        long sum = size;
                        // Fills the piece in chunks of up to 2147483639 bytes until the remaining
                        // quota fits in one array, or stops early when input runs out.
                        while (sum > 2147483639) { //循环读取文件中的字节 直至读取量小于字节集合的最大值
                            //当文件中的字节是否已经读完了
                            if (fis.available() != 0) {
                                //创建字节集合
                                byte[] bytes = new byte[2147483639];
                                //声明读取了的字节数量
                                int readSize;
                                readSize = fis.read(bytes);
                                fos.write(bytes, 0, readSize);
                                //计算剩余的值
                                sum = sum - readSize;
                            } else { //如果读取完了字节提前跳出循环
                                break;
                            }
                        }
                        //注意 sum值经过循环后的值是小于字节集合的最大值的 所以字节集合是int不会存在精度溢出
                        //剩余数据也全部读出
                        if (fis.available() != 0) {
                            //根据sum值(此时sum为剩余未写入--即剩余未读取的值(小余字节集合的长度))创建字节集合
                            byte[] bytes = new byte[(int) sum];
                            // Reads the rest of this piece's quota, e.g. a size of 3000000000
                            // leaves 852516361 bytes after one full chunk.
                            int lastReadSize = fis.read(bytes);
                            fos.write(bytes, 0, lastReadSize);
                        }
                    }
                    log.info("拆分出文件：{}", outFile.getName());
                    childrenFilePathList.add(outFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            log.error("文件：{}，拆分异常：{}", original.getAbsolutePath(), e.getMessage(), e);
            // Pieces written before the failure are left on disk; the caller gets an unchecked
            // exception instead of a list.
            throw new RuntimeException("文件拆分异常", e);
        }
        return childrenFilePathList;
    }

    /**
     * 文件合并
     *
     * @return 字节大小
     */
    public static long join(File[] files, File target) {
        // Returns the sum of the piece file lengths, or 0 when files is null or empty, target is
        // null, or merging fails.
        long size = 0L;
        if (files == null || files.length == 0) {
            return size;
        }
        if (target == null) {
            return size;
        }
        // Creates missing parent directories so opening the target below can succeed.
        if (!target.getParentFile().exists()) {
            target.getParentFile().mkdirs();
        }
        // Orders pieces by the number between "-s-" and the last dot, so data-s-10.kfm follows
        // data-s-2.kfm and data-s-10.part follows data-s-2.part. A name without a number there
        // throws out of join, because the sort is outside the try.
        Arrays.sort(files, (f1, f2) -> {
            String name1 = f1.getName();
            String name2 = f2.getName();
            int index1 = Integer.parseInt(name1.substring(name1.indexOf("-s-") + 3, name1.lastIndexOf(".")));
            int index2 = Integer.parseInt(name2.substring(name2.indexOf("-s-") + 3, name2.lastIndexOf(".")));
            // Ascending by piece number, so data-s-2 comes before data-s-10, unlike a plain name
            // sort.
            return index1 - index2;
        });
        // Opening the target truncates any existing file, so a merge always starts from empty.
        try (FileOutputStream fos = new FileOutputStream(target)) {
            for (File file : files) {
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    while (fileInputStream.available() != 0) {
                        // Copies each piece in blocks of up to 1024 bytes until available reports
                        // nothing left.
                        byte[] bytes = new byte[1024];
                        int readSize = fileInputStream.read(bytes);
                        fos.write(bytes, 0, readSize);
                    }
                }
                // Adds the piece's length on disk, counted only after the piece was copied without
                // error.
                size += file.length();
            }
        } catch (IOException e) {
            // 合并异常时返回0，不返回已合并部分的大小
            log.error("合并文件异常：{}", e.getMessage(), e);
            // Any target bytes already written stay on disk.
            return 0L;
        }
        return size;
    }
}
