/*
 * Binds Spring Boot properties under "baiduutil-server-config": region codes plus two endpoint
 * sets, each with pull, push and query-result URLs. getRequestApi returns govoutApi only for the
 * code "govout-to-govin", and api for every other code, null included.
 */
package com.synefen.ferry.configs;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@Data
@ConfigurationProperties(prefix = "baiduutil-server-config")
public class BaiduutilServerConfig {
    private String regionCodes;
    private Api api;
    private Api govoutApi;

    public Api getRequestApi(String regionCode) {
        if ("govout-to-govin".equals(regionCode)) {
            return govoutApi;
        }
        return api;
    }

    @Data
    public static class Api {
        private String pullUrl;
        private String pushUrl;
        private String pullQueryResultUrl;
        private String pushQueryResultUrl;
    }
}
