package com.synefen.ferry.common.queue;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * @Program: ferry
 * @Description: 明细文件队列
 */
public class DetailFileQueue {
    // 接收的明细文件信息
    public static ArrayBlockingQueue<String> DETAIL_FILE_RECEIVE_QUEUE = new ArrayBlockingQueue<String>(10000);
    // 推送完成后的回调信息
    public static ArrayBlockingQueue<String> DETAIL_FILE_CALLBACK_QUEUE = new ArrayBlockingQueue<String>(10000);
}
