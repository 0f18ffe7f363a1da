package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;

/**
 * 流应用在文件系统中的目录：BaseInfo.sCacheFsAppsPath/appid/www/...
 */
public class AppidUtils {

	/** 应用根目录，不带结尾的 "/" */
	public static String getAppFilePathByAppid(String appid) {
		// The root is joined with no separator, so sCacheFsAppsPath has to end in one.
		return BaseInfo.sCacheFsAppsPath + appid;
	}

	public static String getWWWFilePathByAppid(String appid) {
		return getAppFilePathByAppid(appid) + "/www";
	}

	/** 页面或资源的本地路径 */
	public static String getFilePath(String relativePath, String appid) {
		return getWWWFilePathByAppid(appid) + "/" + relativePath;
	}

	public static String getAppidByFilepath(String filepath) {
		if (filepath.startsWith("file://")) {
			filepath = filepath.substring("file://".length());
		}
		if (filepath.startsWith(BaseInfo.sCacheFsAppsPath)) {
			filepath = filepath.substring(BaseInfo.sCacheFsAppsPath.length());
		}
		int end = filepath.indexOf('/');
		return end < 0 ? filepath : filepath.substring(0, end);
	}

	/** 清除应用保存在设备上的数据（以appid命名的SharedPreferences） */
	public static void clearData(String appid) {
		DeviceInfo.sApplicationContext.getSharedPreferences(appid, 0).edit().clear().commit();
	}
}
