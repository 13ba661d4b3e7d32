/*
 * Date helpers that work in the JVM's default time zone. They format a date with one of two fixed
 * patterns, shift it by minutes, or truncate it to the top of its hour.
 */
package com.synefen.ferry.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 格式化为 yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * 指定时间之后num分钟的时间
     */
    public static Date getAfterNumMinuteTime(Date date, int num) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, num);
        return calendar.getTime();
    }

    /**
     * 指定时间之前num分钟的时间
     */
    public static Date getBeforeNumMinuteTime(Date date, int num) {
        // This negates num, so a negative num moves the time forward instead.
        return getAfterNumMinuteTime(date, -num);
    }

    /**
     * 指定时间所在小时的整点（分、秒、毫秒为0）
     */
    public static Date getMinuteZeroTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only the minute, second and millisecond are cleared, so 10:37:15.500 becomes
        // 10:00:00.000 on the same day.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
