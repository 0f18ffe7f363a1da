/*
 * Holds the local root path and reads the primary and backup server addresses from system
 * properties on every call, always ending them in "/". canChangeHost and changeHost retarget a URL
 * on the primary server to the backup by swapping the prefix.
 */
package io.dcloud.common.constant;

/**
 * 流应用服务器地址和本地根目录
 */
public class StringConst {
	/** 本地根目录，以 "/" 结尾，闪屏图在 "splash/" 下 */
	public static String STREAMAPP_KEY_ROOTPATH;

	/**
	 * 流应用服务器地址，以 "/" 结尾；系统属性 stream.baseurl 可指向其他服务器
	 */
	public static String STREAMAPP_KEY_BASESERVICEURL() {
		return withSlash(System.getProperty("stream.baseurl", "http://stream.example/"));
	}

	/** 备用服务器地址，系统属性 stream.backupurl */
	private static String backupServiceUrl() {
		return withSlash(System.getProperty("stream.backupurl", "http://stream-backup.example/"));
	}

	private static String withSlash(String url) {
		return url.endsWith("/") ? url : url + "/";
	}

	/** url 在主服务器上且备用服务器不同时可切换 */
	public static boolean canChangeHost(String url) {
		return url != null && url.startsWith(STREAMAPP_KEY_BASESERVICEURL())
				&& !backupServiceUrl().equals(STREAMAPP_KEY_BASESERVICEURL());
	}

	public static String changeHost(String url) {
		// Keeps everything after the primary prefix, so callers check canChangeHost first.
		return backupServiceUrl() + url.substring(STREAMAPP_KEY_BASESERVICEURL().length());
	}
}
