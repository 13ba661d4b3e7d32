/*
 * Sends blocking HTTP POST and GET requests through Apache HttpClient and returns the response
 * body as a string. Each call creates its own client and tags itself with a random UUID, so its
 * start and result log lines can be paired. In both methods the response is closed before the
 * client, in finally blocks. Only a 200 status returns the body; any other status, or an Exception
 * thrown while building or executing the request, returns the literal "fail".
 */
package com.synefen.ferry.common.utils;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {


    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * Overload that sends no extra headers, passing a null header map to the three-argument
     * version.
     */
    public static String post(String url, String bodyJson) {
        return post(url, bodyJson, null);
    }

    public static String post(String url, String bodyJson, Map<String, String> headerMap) {
        // Logged both before the request and with its result, so the two blocks of one call can be
        // matched when calls interleave in the log.
        String postId = UUID.randomUUID().toString();
        logger.info("=====================http post 请求=====================");
        logger.info("postId：" + postId);
        logger.info("请求地址：" + url);
        logger.info("=======================================================");
        String result = "";
        // A fresh client per call, closed in finally, so no connections are reused between calls.
        CloseableHttpClient client = HttpClients.createDefault();
        HttpPost post = new HttpPost(url);
        CloseableHttpResponse response = null;
        try {
            StringEntity entity = new StringEntity(bodyJson, "utf-8");
            post.setEntity(entity);
            // Set before the custom headers; addHeader appends rather than replaces, so a
            // "Content-Type" entry in headerMap adds a second header of that name.
            post.addHeader("Content-Type", "application/json;charset=utf-8");
            // 增加头部
            if (headerMap != null) {
                for (Map.Entry<String, String> header : headerMap.entrySet()) {
                    post.addHeader(header.getKey(), header.getValue());
                }
            }
            response = client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success, so 201 or 204 also return "fail".
            if (statusCode == 200) {
                // The body is decoded with the charset the response declares in its entity.
                result = EntityUtils.toString(response.getEntity());
            } else {
                result = "fail";
                logger.error("调用接口请求失败,错误码为：" + statusCode);
                // Drops the connection without reading the error body.
                post.abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("调用接口请求失败：" + e.getMessage(), e);
            result = "fail";
            post.abort();
        } finally {
            // Null when execute threw or was never reached, so there is nothing to close.
            if (response != null) {
                try {
                    response.close();
                    post.abort();
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.error("关闭接口response出错：" + e.getMessage(), e);
                }
            }
            // Runs on every path, after the response is closed.
            try {
                client.close();
                post.abort();
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("关闭http接口client出错：" + e.getMessage(), e);
            }
        }
        // The whole result string, body or "fail", goes to the info log.
        logger.info("=====================http post 请求结果=====================");
        logger.info("postId：" + postId);
        logger.info("请求结果：" + result);
        logger.info("=======================================================");
        return result;
    }

    /**
     * Same flow as post, without a body or custom headers; the JSON Content-Type header is still
     * sent.
     */
    public static String get(String url) {
        String getId = UUID.randomUUID().toString();
        logger.info("=====================http get 请求=====================");
        logger.info("getId：" + getId);
        logger.info("请求地址：" + url);
        logger.info("=======================================================");
        String result = "";
        CloseableHttpClient client = HttpClients.createDefault();
        HttpGet get = new HttpGet(url);
        CloseableHttpResponse response = null;
        try {
            get.addHeader("Content-Type", "application/json;charset=utf-8");
            response = client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                result = EntityUtils.toString(response.getEntity());
            } else {
                result = "fail";
                logger.error("调用接口请求失败,错误码为：" + statusCode);
                get.abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("调用接口请求失败：" + e.getMessage(), e);
            result = "fail";
            get.abort();
        } finally {
            if (response != null) {
                try {
                    response.close();
                    get.abort();
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.error("关闭接口response出错：" + e.getMessage(), e);
                }
            }
            try {
                client.close();
                get.abort();
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("关闭http接口client出错：" + e.getMessage(), e);
            }
        }
        logger.info("=====================http get 请求结果=====================");
        logger.info("getId：" + getId);
        logger.info("请求结果：" + result);
        logger.info("=======================================================");
        return result;
    }
}
