/*
 * Shared string keys: request header names read from API calls, the request attribute name under
 * which the per-request id is stored, and a folder name prefix.
 */
package com.synefen.ferry.common;

public class CommonConstant {
    //API请求接口-请求头-appid信息
    public static final String MSG_REQUEST_HEADER_APPID="appid";
    //API请求接口-请求头-secret信息
    public static final String MSG_REQUEST_HEADER_SECRET="secret";
    //API确定任务id后创建的reques的key的值。
    public static final String API_REQUEST_ID="API_REQUEST_ID";

    //摆渡的文件夹的前缀
    public static final String FERRY_TASK_FILE_PREFIX="FERRY_FILE_";

    /**
     * Each receive and callback strategy key holds its own name as its value, so the string and
     * the constant identifier always match.
     */
    public static final String RECEIVE_STRATEGY_KEY_TASK_FILE="RECEIVE_STRATEGY_KEY_TASK_FILE";
    public static final String RECEIVE_STRATEGY_KEY_DETAIL_FILE="RECEIVE_STRATEGY_KEY_DETAIL_FILE";
    public static final String RECEIVE_CALLBACK_STRATEGY_KEY_TASK_FILE="RECEIVE_CALLBACK_STRATEGY_KEY_TASK_FILE";
    public static final String RECEIVE_CALLBACK_STRATEGY_KEY_DETAIL_FILE="RECEIVE_CALLBACK_STRATEGY_KEY_DETAIL_FILE";
    public static final String RECEIVE_CALLBACK_STRATEGY_KEY_FERRY_COMPLETE="RECEIVE_CALLBACK_STRATEGY_KEY_FERRY_COMPLETE";
}
