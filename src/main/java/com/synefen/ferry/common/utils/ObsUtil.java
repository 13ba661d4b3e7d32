/*
 * Uploads and downloads objects in a single OBS bucket. Spring injects the obs.* settings through
 * instance setters into static fields, so the static methods work only after this bean has been
 * created. Each call builds its own client from those fields and closes it when done. Any failure
 * is logged and returned as false.
 */
package com.synefen.ferry.common.utils;

import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.model.ObsObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * OBS对象存储工具类，endpoint、密钥和桶来自配置 obs.*
 */
@Component
public class ObsUtil {

    private static final Logger log = LoggerFactory.getLogger(ObsUtil.class);

    /**
     * These fields are static so the static methods can read values injected into the
     * Spring-managed instance.
     */
    private static String endpoint;
    private static String accessKey;
    private static String secretKey;
    private static String bucketName;

    @Value("${obs.endpoint}")
    public void setEndpoint(String endpoint) {
        ObsUtil.endpoint = endpoint;
    }

    @Value("${obs.access-key}")
    public void setAccessKey(String accessKey) {
        ObsUtil.accessKey = accessKey;
    }

    @Value("${obs.secret-key}")
    public void setSecretKey(String secretKey) {
        ObsUtil.secretKey = secretKey;
    }

    @Value("${obs.bucket-name}")
    public void setBucketName(String bucketName) {
        ObsUtil.bucketName = bucketName;
    }

    private static ObsClient createClient() {
        ObsConfiguration config = new ObsConfiguration();
        config.setEndPoint(endpoint);
        // Path-style addressing puts the bucket name in the URL path instead of the host name.
        // Signature-type negotiation is turned off.
        config.setPathStyle(true);
        config.setAuthTypeNegotiation(false);
        return new ObsClient(accessKey, secretKey, config);
    }

    /**
     * 上传文件到objectKey，成功返回true
     */
    public static boolean uploadFile(File file, String objectKey) {
        try (ObsClient obsClient = createClient()) {
            obsClient.putObject(bucketName, objectKey, file);
            log.info("上传OBS成功，objectKey：{}", objectKey);
            return true;
        } catch (Exception e) {
            log.error("上传OBS失败，objectKey：{}，{}", objectKey, e.getMessage(), e);
            return false;
        }
    }

    /**
     * 下载objectKey到本地localPath，成功返回true
     */
    public static boolean downloadFile(String localPath, String objectKey) {
        try (ObsClient obsClient = createClient()) {
            ObsObject obsObject = obsClient.getObject(bucketName, objectKey);
            File file = new File(localPath);
            // getAbsoluteFile makes sure a parent exists even for a bare relative name. mkdirs
            // creates any missing directories and does nothing when they already exist.
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (InputStream in = obsObject.getObjectContent()) {
                // REPLACE_EXISTING lets a repeated download overwrite the file left by an earlier
                // attempt.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            log.info("下载OBS成功，objectKey：{}", objectKey);
            return true;
        } catch (Exception e) {
            log.error("下载OBS失败，objectKey：{}，{}", objectKey, e.getMessage(), e);
            return false;
        }
    }
}
