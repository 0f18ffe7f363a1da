/*
 * Opens a path as a file when it starts with "/", otherwise as an asset, and logs then returns
 * null on IOException.
 */
package io.dcloud.common.adapter.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PlatformUtil {

	/**
	 * 相对路径打开assets中的文件，绝对路径打开文件系统中的文件，失败时返回null
	 */
	public static InputStream getInputStream(String path) {
		try {
			if (path.startsWith("/")) {
				return new FileInputStream(path);
			}
			return DeviceInfo.sApplicationContext.getAssets().open(path);
		} catch (IOException e) {
			Logger.e("PlatformUtil", "getInputStream error=" + e.getMessage());
			return null;
		}
	}
}
