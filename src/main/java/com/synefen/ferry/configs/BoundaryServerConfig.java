/*
 * Binds properties under boundary-server-config: the role code, the split size limit in bytes, and
 * the send and query API addresses used by both the requesting and the receiving side.
 */
package com.synefen.ferry.configs;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "boundary-server-config")
@Data
public class BoundaryServerConfig {

	// 角色代码
	private String roleCode;
	// 单次最大拆分文件大小(byte为单位)
	private Long maxFileSize;
	// 请求端与接收端的api地址
	private Api api;

	@Data
	public static class Api {
		private String sendUrl;
		private String queryUrl;
	}
}
