/*
 * Binds properties under baiduutil-server-config into a region code string and two sets of pull
 * and push endpoint URLs, one of them for requests on the government network; Lombok generates the
 * accessors.
 */
package com.synefen.ferry.configs;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @Program: ferry
 * @Description: 百度util信息配置参数
 */
@Component
@ConfigurationProperties(prefix = "baiduutil-server-config")
@Data
public class BaiduutilServerConfig {
    // 所涉及的地区代码
    private String regionCodes;
    // 推拉地址
    private Api api;
    // 推拉政务网地址
    private Api govoutApi;

    /**
     * 根据是否为政务外请求选取接口
     */
    public Api getRequestApi(boolean isZw){
        // Passing true returns govoutApi; otherwise api is returned.
        if(isZw){
            return govoutApi;
        }else{
            return api;
        }
    }

    @Data
    public static class Api {
        private String pullUrl;
        private String pushUrl;
        private String pullQueryResultUrl;
        private String pullDownloadResultUrl;
        private String pushQueryResultUrl;
        private String pushUploadUrl;
    }
}
